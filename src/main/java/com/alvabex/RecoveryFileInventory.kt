/*
 * Walks each named root depth-first and builds a JSON inventory of directories, files and absent
 * roots, hashing file contents with SHA-256 while a shared byte budget allows. One nested visit
 * function does the walk and records every entry and error, sharing the entries, errors, byte
 * counter and completeness flag through closure. Any recorded error clears listingComplete, while
 * metadata-only and budget skips only set the entry's hashStatus. The result also echoes both
 * limits.
 */
package com.alvabex

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object RecoveryFileInventory {

    fun scan(
        roots: Map<String, File>,
        metadataOnly: Set<String> = emptySet(),
        maxEntries: Int = 20_000,
        hashBudget: Long = 512L * 1024L * 1024L,
    ): JSONObject {
        require(maxEntries > 0)
        require(hashBudget >= 0)
        val entries = JSONArray()
        val errors = JSONArray()
        var hashedBytes = 0L
        var complete = true
        fun error(path: String, reason: String) {
            complete = false
            errors.put(JSONObject().put("path", path).put("reason", reason))
        }

        fun visit(root: File, file: File, rel: String, depth: Int, rootKey: String) {
            val path = "$rootKey" + if (rel.isEmpty()) "" else "/$rel"
            if (entries.length() >= maxEntries) return error(path, "entry_limit")
            if (depth > 32) return error(path, "depth_limit")
            try {
                // Symbolic links and anything whose canonical path leaves the canonical root are
                // reported as errors without an entry, so the walk does not descend through them.
                if (Files.isSymbolicLink(file.toPath()) ||
                    (file.canonicalFile != root && !file.canonicalPath.startsWith(root.path + File.separator))
                ) return error(path, "link_not_followed")
                if (!file.exists()) {
                    entries.put(JSONObject().put("path", path).put("kind", "absent")); return
                }
                if (file.isDirectory) {
                    entries.put(JSONObject().put("path", path).put("kind", "directory"))
                    // Children are sorted by name so the output order is repeatable; a null
                    // listing adds cannot_list after the directory entry was already recorded.
                    file.listFiles()?.sortedWith { a, b -> compareValues(a.name, b.name) }
                        ?.forEach { child ->
                            if (entries.length() >= maxEntries) return error(path, "entry_limit")
                            visit(
                                root, child,
                                if (rel.isEmpty()) child.name else "$rel/${child.name}",
                                depth + 1,
                                rootKey,
                            )
                        }
                        ?: error(path, "cannot_list")
                    return
                }
                if (!file.isFile) return error(path, "unsupported_file_type")
                val size = file.length()
                val modified = file.lastModified()
                val item = JSONObject().put("path", path).put("kind", "file")
                    .put("bytes", size).put("modifiedMs", modified)
                entries.put(item)
                // metadataOnly is matched against the root key, not the entry path.
                if (rootKey in metadataOnly) {
                    item.put("hashStatus", "metadata_only"); return
                }
                // Comparing against the remaining budget avoids adding to hashedBytes first; with
                // a 512 MiB budget and 500 MiB already hashed, a 20 MiB file gets budget_limit
                // while a later smaller file may still be hashed.
                if (size > hashBudget - hashedBytes) {
                    item.put("hashStatus", "budget_limit"); return
                }
                val digest = MessageDigest.getInstance("SHA-256")
                val read = file.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) {
                            break
                        }
                        total += count
                        // A failed check throws IllegalStateException, which the catch below
                        // records by class name, leaving the file entry without a hashStatus.
                        check(total <= size) { "file_grew" }
                        digest.update(buffer, 0, count)
                    }
                    total
                }
                hashedBytes += read
                // Bytes read count toward the budget even here; a short read, a size change or a
                // new timestamp means the digest cannot be trusted as the file's content.
                if (read != size || file.length() != size || file.lastModified() != modified) {
                    item.put("hashStatus", "changed_during_read"); return error(
                        path,
                        "changed_during_read",
                    )
                }
                item.put(
                    "sha256", digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
                ).put("hashStatus", "stable")
            } catch (exception: Exception) {
                error(path, exception.javaClass.simpleName)
            }
        }
        roots.forEach { (rootKey, rawRoot) ->
            val root = rawRoot.canonicalFile
            visit(root, root, "", 0, rootKey)
        }
        return JSONObject().put("entries", entries).put("errors", errors)
            .put("listingComplete", complete).put("hashedBytes", hashedBytes)
            .put("maxEntries", maxEntries).put("hashBudget", hashBudget)
    }
}
