/*
 * Keeps one encoded speaker reference per account in a private directory, in a file named from the
 * SHA-256 hex of the account id. Every public call synchronizes on a lock shared by all instances,
 * and each call that changes files rereads through read to verify or report the result. save is a
 * compare-and-set on the previous reference id, writes atomically through AtomicFile and checks
 * the readback. setAside and restoreAside rename the file to and from a sibling `.aside` path. Raw
 * file bytes are zeroed after use.
 */
package com.alvabex

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Durable strict store; the split `.aside` file preserves a retired reference without occupying `.ref`. */
class WeSpeakerReferenceStore(noBackupRoot: File) {
  private val root = File(noBackupRoot, "wespeaker_candidates_v1")

  private fun target(accountId: String): AtomicFile {
    require(WeSpeakerReference.validAccount(accountId))
    // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a 64-character
    // name that hides the account id.
    val hash = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return AtomicFile(File(root, "$hash.resnet34.ref"))
  }

  fun read(accountId: String): WeSpeakerReference? = synchronized(lock) {
    val file = target(accountId)
    val bytes = try {
      file.openRead().use { input ->
        var output = ByteArray(4096 + 1)
        var offset = 0
        // The buffer is one byte over the limit, so a longer file fills it and fails the size
        // check. For example, a 5000-byte file stops after 4097 bytes and is rejected.
        while (offset < output.size) {
          val count = input.read(output, offset, output.size - offset)
          // A negative count means end of stream, and a zero count just loops again.
          if (count < 0) break
          if (count != 0) offset += count
        }
        require(offset <= 4096) { "reference_too_large" }
        output.copyOf(offset)
      }
    } catch (_: FileNotFoundException) {
      // A missing file means no reference, while other I/O errors propagate.
      return null
    }
    try {
      // Undecodable contents throw rather than return null, so corruption is never mistaken for
      // absence.
      WeSpeakerReferenceCodec.decode(bytes, accountId) ?: throw IllegalStateException("invalid_stored_reference")
    } finally {
      // Wipes the raw bytes whether decoding succeeds or throws.
      bytes.fill(0)
    }
  }

  @Throws(IOException::class, NoSuchAlgorithmException::class)
  fun save(reference: WeSpeakerReference, expectedPreviousId: String? = null) {
    synchronized(lock) {
      val current = read(reference.accountId)
      // A null expected id requires that nothing is stored, and otherwise the stored id must
      // match. A corrupt stored file makes read throw, which aborts the save.
      check(current?.referenceId == expectedPreviousId) { "reference_changed_or_already_exists" }
      if (!root.isDirectory && !root.mkdirs()) error("reference_directory_unavailable")
      val file = target(reference.accountId)
      val bytes = WeSpeakerReferenceCodec.encode(reference)
      val output = file.startWrite()
      try {
        output.write(bytes)
        file.finishWrite(output)
      } catch (error: Throwable) {
        // Discards the partial write so the previous file stays in place.
        file.failWrite(output)
        throw error
      } finally {
        bytes.fill(0)
      }
      // Rereads and compares id and vector to confirm the bytes on disk decode to what was saved.
      val stored = checkNotNull(read(reference.accountId))
      check(stored.referenceId == reference.referenceId && stored.vector.contentEquals(reference.vector)) { "reference_readback_mismatch" }
    }
  }

  fun delete(accountId: String): Boolean {
    synchronized(lock) {
      target(accountId).delete()
      // True whenever no readable file remains, including when none existed.
      return read(accountId) == null
    }
  }

  /** Moves `.ref` to `.aside`; if an `.aside` file already exists, the `.ref` is deleted instead. Returns false when there is nothing to move or the rename fails. */
  fun setAside(accountId: String): Boolean {
    synchronized(lock) {
      val file = target(accountId)
      val retired = File("${file.baseFile.path}.aside")
      if (retired.isFile) {
        file.delete()
        return true
      }
      // read throws on a corrupt file, so only a decodable reference is moved.
      return read(accountId) != null && file.baseFile.renameTo(retired)
    }
  }

  /** Restores the retired reference and deletes the candidate `.ref`. */
  fun restoreAside(accountId: String): Boolean {
    synchronized(lock) {
      val file = target(accountId)
      val retired = File("${file.baseFile.path}.aside")
      if (!retired.isFile) return false
      // Clears the candidate first so the renamed file becomes the only content at the target.
      file.delete()
      return retired.renameTo(file.baseFile) && read(accountId) != null
    }
  }

  companion object {
    private val lock = Any()
  }
}
