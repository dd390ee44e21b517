/*
 * Checks that PlatformData rebuilt by fromList from a list whose byte array was copied still
 * equals the original, so equality compares byte contents; packageName stays null when not given.
 */
package com.kakao.sdk.flutter.common

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformDataTest {
    @Test
    fun listRoundTripKeepsEqualityByContent() {
        val data = PlatformData(byteArrayOf(1, 2), "origin", "KA header", "1.0")
        val copy = PlatformData.fromList(data.toList().map { if (it is ByteArray) it.copyOf() else it })
        assertEquals(data, copy)
        assertEquals(null, copy.packageName)
        // Changing one byte of platformId is enough to break equality.
        assertNotEquals(data, copy.copy(platformId = byteArrayOf(1, 3)))
    }
}
