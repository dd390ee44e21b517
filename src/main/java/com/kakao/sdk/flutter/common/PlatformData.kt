/*
 * Packs platform identity values into a positional list for a message channel and rebuilds them
 * from one. fromList and toList share the index order 0 to 4, and equality and hashing both work
 * on that list form.
 */
package com.kakao.sdk.flutter.common

import java.util.Arrays

data class PlatformData (
  val platformId: ByteArray,
  val origin: String,
  val kaHeader: String,
  val appVer: String,
  val packageName: String? = null
) {
  companion object {
    /**
     * Needs at least five elements in toList's order. A value of the wrong type throws
     * ClassCastException, and only index 4 may be null.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlatformData {
      val platformId = pigeonVar_list[0] as ByteArray
      val origin = pigeonVar_list[1] as String
      val kaHeader = pigeonVar_list[2] as String
      val appVer = pigeonVar_list[3] as String
      val packageName = pigeonVar_list[4] as String?
      return PlatformData(platformId, origin, kaHeader, appVer, packageName)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      platformId,
      origin,
      kaHeader,
      appVer,
      packageName,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PlatformData) {
      return false
    }
    if (this === other) {
      return true
    }
    return CommonMessagesPigeonUtils.deepEquals(toList(), other.toList())  }

  /**
   * deepHashCode hashes platformId by its bytes rather than by array identity.
   */
  override fun hashCode(): Int = Arrays.deepHashCode(toList().toTypedArray())

  /**
   * Arrays.toString prints the byte values instead of the array reference.
   */
  override fun toString(): String = "PlatformData(platformId=${Arrays.toString(platformId)}, origin=$origin, kaHeader=$kaHeader, appVer=$appVer, packageName=$packageName)"
}
