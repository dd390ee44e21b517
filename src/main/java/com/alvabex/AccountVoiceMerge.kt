/*
 * Moves one account's voice-collection data into the signed-in account, and can either reverse or
 * finish that move. merge walks the source account's day directories. For each day it copies audio
 * files under names that don't clash, checks each copy by digest, rewrites the target day index
 * and parks that day's night-batch outputs. After the days it adds voice-second counters and
 * copies a speaker reference when the target has none. A JSON record under account_merge is
 * rewritten before and after each day's changes, and undo reads it back to reverse them; cleanup
 * deletes the source only once that record says done. status reads both sides without changing
 * anything, and every write to target storage runs inside synchronized(AccountStorage) after
 * assertCurrent.
 */
package com.alvabex

import android.content.Context
import android.util.AtomicFile

import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage

import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

object AccountVoiceMerge {
    /**
     * Positive decimal ids of 1 to 19 digits with no leading zero, so "0" and "007" are rejected.
     */
    private val ID = Regex("[1-9][0-9]{0,18}")
    private val DAY = Regex("\\d{4}-\\d{2}-\\d{2}")
    /**
     * Matches voice_sec_ plus a yyyy-MM-dd style day, with an optional h_ after voice_sec_ and an
     * optional two-digit suffix; only source keys of this shape are summed into the target.
     */
    private val VOICE_SEC = Regex("voice_sec_(h_)?\\d{4}-\\d{2}-\\d{2}(_\\d{2})?")
    private const val NIGHT_PREFS = "voice_night_batch"
    /**
     * Dividing a sample count by this gives whole seconds, truncated: 40000 samples give 2.
     */
    private const val SAMPLE_RATE = 16_000

    /**
     * Paths for one merge; the record file is named from the source id, so each source account has
     * at most one record under the target.
     */
    class Accounts(val owned: Context, val to: String, val from: String) {
        val source = File(owned.noBackupFilesDir, "accounts/$from")
        val target = AccountStorage.noBackupDir(owned)
        val record = File(target, "account_merge/from_$from.json")
    }

    /**
     * Throws IllegalStateException when no owner id is present, and IllegalArgumentException
     * "bad_account" when either id fails ID or both ids are equal.
     */
    private fun accounts(context: Context, from: String): Accounts {
        val owned = AccountStorage.bind(context)
        val to = AccountStorage.owner(owned).id ?: throw IllegalStateException("signed_out")
        require(ID.matches(from) && ID.matches(to) && from != to) { "bad_account" }
        return Accounts(owned, to, from)
    }

    /**
     * A directory counts as a day only when its name has the day shape and it holds index.jsonl,
     * so days without an index are never merged or reported.
     */
    @JvmStatic
    fun isDayDirectory(file: File) = file.isDirectory && DAY.matches(file.name) && File(file, "index.jsonl").isFile

    /**
     * Checks only the case-sensitive name suffix, not the file type.
     */
    @JvmStatic
    fun isAacFile(file: File) = file.name.endsWith(".aac")

    /**
     * A missing summary, unreadable JSON or any "end" other than "done" all yield false.
     */
    @JvmStatic
    fun checkSourceNightDone(accounts: Accounts, day: String): Boolean =
        runCatching { JSONObject(File(accounts.source, "night_batch/${day}_summary.json").readText()).optString("end") == "done" }
            .getOrDefault(false)

    @JvmStatic
    fun isNightDone(accounts: Accounts, day: String) = VoiceNightBatch.done(accounts.owned, day)

    /**
     * Sorting by name gives date order for day-shaped names; a missing voice_day_speech directory
     * yields an empty list.
     */
    private fun days(root: File): List<File> = File(root, "voice_day_speech")
        .listFiles(::isDayDirectory)
        ?.sortedBy { day -> day.name }
        ?: emptyList()

    /**
     * Blank lines and lines that fail to parse are dropped silently, so every sum and merge below
     * ignores them.
     */
    private fun parse(lines: List<String>): List<JSONObject> = lines
        .filter(String::isNotBlank)
        .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }

    /**
     * Records without a numeric "samples" field add 0 through optLong.
     */
    fun samples(lines: List<String>): Long = parse(lines)
        .sumOf { record -> record.optLong("samples") }

    /**
     * Source records get their "file" replaced through rename, and names missing from the map stay
     * unchanged. The stable sort on "at" keeps target records ahead of source records with the
     * same time, and records without "at" sort first as 0. Lines are re-serialized, so unparseable
     * target lines vanish from the result.
     */
    fun mergeIndex(target: List<String>, source: List<String>, rename: Map<String, String>): List<String> =
        (parse(target) + parse(source).map { record ->
            record.put("file", rename[record.optString("file")] ?: record.optString("file"))
        }).sortedBy { record -> record.optLong("at") }.map { record -> record.toString() }

    /**
     * Each name gets the first candidate not yet in used, and every pick is added to used, so two
     * source names never map to the same target name. For example, with a.aac and a_m1.aac taken,
     * a.aac becomes a_m2.aac.
     */
    fun copyNames(source: List<String>, targetExisting: Set<String>): Map<String, String> {
        val used = targetExisting.toMutableSet()
        return source.associateWith { name ->
            val dot = name.lastIndexOf('.')
            // A name without a dot keeps its whole text as the stem and gets no suffix, so "x"
            // becomes "x_m1".
            val stem = if (dot == -1) name else name.substring(0, dot)
            val suffix = if (name.contains('.')) ".${name.substringAfterLast('.')}" else ""
            var next = name
            var counter = 0
            while (next in used) next = "${stem}_m${++counter}$suffix"
            used += next
            next
        }
    }

    /**
     * The result holds only numeric source keys of VOICE_SEC shape, each summed with the target's
     * numeric value or 0: source 30 and target 45 give 75. Target-only keys are absent, so writing
     * the result leaves them untouched.
     */
    fun summedVoiceSec(target: Map<String, Any?>, source: Map<String, Any?>): Map<String, Long> =
        source
            .filterKeys { key -> VOICE_SEC.matches(key) }
            .filterValues { value -> value is Number }
            .mapValues { entry -> (entry.value as Number).toLong() + ((target[entry.key] as? Number)?.toLong() ?: 0L) }

    /**
     * Reads in 64 KiB chunks so large audio files are never held in memory whole.
     */
    private fun digest(file: File): ByteArray = file.inputStream().use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        digest.digest()
    }

    /**
     * The copy goes to a sibling .merge-copy file and is synced before hashing, so the digest
     * compares bytes already on disk. The final name appears only through the rename after the
     * SHA-256 digests match.
     */
    private fun copyVerified(source: File, target: File) {
        val partial = File(target.parentFile, "${target.name}.merge-copy")
        source.inputStream().use { input -> partial.outputStream().use { output ->
            input.copyTo(output)
            output.fd.sync()
        } }
        check(digest(source) contentEquals digest(partial)) { "copy_verification_failed:${source.name}" }
        check(partial.renameTo(target)) { "copy_rename_failed:${source.name}" }
    }

    /**
     * Loops over a's indices, so b needs at least a.size elements. A zero vector on either side
     * gives 0.0 instead of dividing by zero.
     */
    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0
        var aa = 0.0
        var bb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            aa += a[i] * a[i]
            bb += b[i] * b[i]
        }
        return if (aa == 0.0 || bb == 0.0) 0.0 else dot / kotlin.math.sqrt(aa * bb)
    }

    /**
     * Read-only report comparing source and target days, counters and speaker references.
     */
    fun status(context: Context, from: String): JSONObject {
        val accounts = accounts(context, from)
        val reportsDir = File(AccountStorage.filesDir(accounts.owned), "reports")

        // Builds a per-day entry with whole speech seconds, .aac count, night state and whether
        // the target holds a day report of that name.
        fun side(root: File, nightCheck: (String) -> Boolean): JSONObject {
            val dayReports = JSONObject()
            for (day in days(root)) {
                dayReports.put(day.name, JSONObject()
                    .put("speechSeconds", samples(File(day, "index.jsonl").readLines()) / SAMPLE_RATE)
                    .put("files", day.listFiles(::isAacFile)?.size ?: 0)
                    .put("nightDone", nightCheck(day.name))
                    .put("targetDayReport", File(reportsDir, "day_${day.name}.json").isFile))
            }
            return JSONObject().put("exists", root.isDirectory).put("days", dayReports)
        }

        // A failed source read becomes null, so status still answers when the source has no
        // reference.
        val sourceReference = runCatching { WeSpeakerReferenceStore(accounts.source).read(accounts.from) }.getOrNull()
        val targetReference = SpeakerOwnerEngine.reference(accounts.owned)
        val targetPrefs = RuntimePrefsContract.preferences(accounts.owned).all
        val sourcePrefs = sourceVoiceSec(accounts)
        // Unlike VOICE_SEC, the filter below keeps only plain voice_sec_<day> keys, leaving out
        // the h_ and hour-suffixed variants.
        val voiceSec = JSONObject()
        (sourcePrefs.keys + targetPrefs.keys)
            .filter { key -> Pattern.compile("voice_sec_\\d{4}-\\d{2}-\\d{2}").matcher(key).matches() }
            .sorted()
            .forEach { key -> voiceSec.put(key.removePrefix("voice_sec_"), JSONObject()
                .put("from", (sourcePrefs[key] as? Number)?.toLong() ?: 0L)
                .put("to", (targetPrefs[key] as? Number)?.toLong() ?: 0L)) }
        // referenceCosine is JSON null unless both references are present.
        return JSONObject()
            .put("from", accounts.from).put("to", accounts.to)
            .put("source", side(accounts.source) { day -> checkSourceNightDone(accounts, day) }
                .put("reference", referenceInfo(sourceReference)))
            .put("target", side(accounts.target) { day -> isNightDone(accounts, day) }
                .put("reference", referenceInfo(targetReference)))
            .put("referenceCosine", if (sourceReference != null && targetReference != null)
                cosine(sourceReference.vector, targetReference.vector) else JSONObject.NULL)
            .put("voiceSec", voiceSec)
            .put("merged", accounts.record.isFile)
            .put("collectionRunning", VoicePipeSttService.isRunning())
            .put("nightRunning", VoiceNightBatch.isRunning())
    }

    private fun referenceInfo(reference: WeSpeakerReference?): JSONObject =
        JSONObject().put("present", reference != null).let {
            if (reference == null) it
            else it.put("sourceCount", reference.sourceCount).put("enrolledAtMs", reference.enrolledAtMs)
        }

    /**
     * Opens the source account's preference file under the name AccountStorage builds for the
     * source id with 0 as the handle's second value.
     */
    private fun sourcePrefs(accounts: Accounts, logical: String) =
        accounts.owned.getSharedPreferences(
            AccountStorage.preferenceName(AccountHandle(accounts.from, 0), logical),
            Context.MODE_PRIVATE,
        )

    /**
     * Flutter keys lose their "flutter." prefix. Runtime preferences are added on the right, so on
     * a shared key the runtime value wins; non-voice keys come along but are filtered out by
     * summedVoiceSec and status.
     */
    private fun sourceVoiceSec(accounts: Accounts): Map<String, Any?> =
        sourcePrefs(accounts, "FlutterSharedPreferences").all
            .filterKeys { key -> key.startsWith("flutter.voice_sec_") }
            .mapKeys { entry -> entry.key.removePrefix("flutter.") } +
            sourcePrefs(accounts, "AlvabexRuntimePreferences").all

    /**
     * AtomicFile writes to a new file and swaps it in on finishWrite; on failure failWrite
     * discards it, so the old content survives and the error is rethrown.
     */
    private fun writeAtomic(target: File, text: String) {
        val atomic = AtomicFile(target)
        val stream = atomic.startWrite()
        try {
            stream.write(text.toByteArray())
            atomic.finishWrite(stream)
        } catch (failure: Exception) {
            atomic.failWrite(stream)
            throw failure
        }
    }

    /**
     * Checks under the lock that the owner is still current before creating the directory and
     * writing the record with two-space indentation.
     */
    private fun writeRecord(accounts: Accounts, record: JSONObject) {
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
            if (!accounts.record.parentFile.isDirectory) check(accounts.record.parentFile.mkdirs())
            writeAtomic(accounts.record, record.toString(2))
        }
    }

    /**
     * Fails before any write if the source is missing, a record already exists, or collection or
     * night batch is running. A merge that stopped partway still leaves its record, so it must be
     * undone before it can run again.
     */
    fun merge(context: Context, from: String): JSONObject {
        val accounts = accounts(context, from)
        check(accounts.source.isDirectory) { "no_source_account" }
        check(!accounts.record.exists()) { "already_merged" }
        check(!VoicePipeSttService.isRunning()) { "collection_running" }
        check(!VoiceNightBatch.isRunning()) { "night_running" }
        val record = JSONObject()
            .put("from", from)
            .put("to", accounts.to)
            .put("startedAtMs", System.currentTimeMillis())
            .put("state", "started")
            .put("days", JSONArray())
        // The "started" record is saved before any file changes, giving undo a trail if a later
        // step throws.
        writeRecord(accounts, record)
        val dayRecords = record.getJSONArray("days")
        for (sourceDay in days(accounts.source)) {
            val day = sourceDay.name
            val targetDir = File(accounts.target, "voice_day_speech/$day")
            val targetIndex = File(targetDir, "index.jsonl")
            val targetLines = if (targetIndex.isFile) targetIndex.readLines() else emptyList()
            val sourceLines = File(sourceDay, "index.jsonl").readLines()
            val records = parse(sourceLines)
            // Only distinct names referenced by the source index that exist as files in the source
            // day are copied.
            val files = records
                .map { entry -> entry.optString("file") }
                .distinct()
                .filter { File(sourceDay, it).isFile }
            // Index lines whose file isn't copied, or that don't parse, are dropped from the
            // merged index.
            val safeLines = sourceLines.filter {
                runCatching { JSONObject(it).optString("file") in files }.getOrDefault(false)
            }
            val existing = targetDir.list()?.toSet() ?: emptySet()
            val targetFiles = parse(targetLines)
                .map { entry -> entry.optString("file") }
            // New names avoid both the files on disk and the names the target index references,
            // even those missing on disk.
            val rename = copyNames(files, existing + targetFiles)
            // The target's night summary and night text for this day, where they exist, are
            // renamed aside only after the merged samples are checked.
            val setAsideRecords = listOf(
                File(VoiceNightBatch.outDir(accounts.owned), "${day}_summary.json"),
                File(VoiceNightBatch.nightTextDir(accounts.owned), "$day.txt"),
            ).filter { it.isFile }
            val dayRecord = JSONObject()
                .put("day", day)
                .put("hadIndex", targetLines.isNotEmpty())
                .put("copied", JSONArray(rename.values))
                .put("setAside", JSONArray(setAsideRecords.map { it.path }))
            // The day entry, with its planned copy names, is saved before copying, so undo can
            // delete copies from a partial run.
            dayRecords.put(dayRecord)
            writeRecord(accounts, record)

            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
                if (!targetDir.isDirectory) check(targetDir.mkdirs())
                if (targetIndex.isFile) {
                    // copyTo without overwrite throws if a backup for this source already exists;
                    // undo restores this file as the index.
                    targetIndex.copyTo(File(targetDir, "index.jsonl.before_merge_$from"))
                }
                rename.forEach { (source, target) -> copyVerified(File(sourceDay, source), File(targetDir, target)) }
                // The index is rewritten only after every copy is verified, one newline-terminated
                // JSON record per line.
                writeAtomic(targetIndex, mergeIndex(targetLines, safeLines, rename).joinToString("") { "$it\n" })
            }
            // The rewritten index must hold exactly the target samples plus the kept source
            // samples: 16000 and 48000 must read back as 64000.
            val resultSamples = samples(targetIndex.readLines())
            val expectedSamples = samples(targetLines) + samples(safeLines)
            check(resultSamples == expectedSamples) { "samples_mismatch:$day" }
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
                // Each night output gets the .before_merge_<from> suffix that undo looks for, and
                // this day's attempts_ key is removed from the night preferences.
                setAsideRecords.forEach { moved ->
                    val parked = File("${moved.path}.before_merge_$from")
                    check(moved.renameTo(parked)) { "set_aside_failed:${moved.name}" }
                }
                check(AccountStorage.preferences(accounts.owned, NIGHT_PREFS).edit()
                    .remove("attempts_$day").commit())
            }
            // Whole seconds of merged source speech, truncated.
            dayRecord.put("speechSeconds", samples(safeLines) / SAMPLE_RATE)
            writeRecord(accounts, record)
        }

        val targetPrefs = RuntimePrefsContract.preferences(accounts.owned)
        val before = targetPrefs.all
        val sourcePrefs = sourceVoiceSec(accounts)
        // The old values of every key about to change are saved into the record first, with null
        // for absent keys, so undo can restore or remove each one.
        val merged = summedVoiceSec(before, sourcePrefs)
        val previous = JSONObject()
        merged.keys.forEach { key -> previous.put(key, (before[key] as? Number)?.toLong() ?: JSONObject.NULL) }
        record.put("voiceSecBefore", previous)
        writeRecord(accounts, record)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
            val edit = targetPrefs.edit()
            merged.forEach { (key, value) -> edit.putLong(key, value) }
            check(edit.commit())
        }

        val targetReferences = SpeakerOwnerEngine.store(accounts.owned)
        val sourceReference = runCatching { WeSpeakerReferenceStore(accounts.source).read(accounts.from) }.getOrNull()
        // A reference is copied only when the target has none; it gets a fresh referenceId with
        // the same vector, and that id is recorded so undo removes only this copy.
        if (targetReferences.read(accounts.to) == null && sourceReference != null) {
            val copied = WeSpeakerReference(accounts.to, UUID.randomUUID().toString(),
                sourceReference.enrolledAtMs, sourceReference.sourceCount, sourceReference.vector)
            targetReferences.save(copied, null)
            record.put("referenceCopied", copied.referenceId)
            VoiceOwnerDiscovery.clear(accounts.owned)
        }
        // Records whether a night batch began after the check at the start.
        record.put("nightStartedDuringMerge", VoiceNightBatch.isRunning())
        record.put("state", "done").put("finishedAtMs", System.currentTimeMillis())
        writeRecord(accounts, record)
        return record
    }

    /**
     * Walks the record's days, reversing file, index and night-output changes, then restores
     * counters and the reference, and deletes the record last.
     */
    fun undo(context: Context, from: String): JSONObject {
        val accounts = accounts(context, from)
        check(accounts.record.isFile) { "nothing_to_undo" }
        check(!VoicePipeSttService.isRunning()) { "collection_running" }
        check(!VoiceNightBatch.isRunning()) { "night_running" }
        val record = JSONObject(accounts.record.readText())
        // Refused once cleanup has stamped the record or the source directory is gone.
        check(!record.has("sourceDeletedAtMs") && accounts.source.isDirectory) { "source_deleted" }
        val days = record.optJSONArray("days") ?: JSONArray()
        for (index in 0 until days.length()) {
            val entry = days.getJSONObject(index)
            val day = entry.getString("day")
            // A stored day must keep the day shape so the path stays inside voice_day_speech.
            require(day.matches(DAY))
            val dir = File(accounts.target, "voice_day_speech/$day")
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
                val copied = entry.optJSONArray("copied") ?: JSONArray()
                for (copiedIndex in 0 until copied.length()) {
                    val file = File(dir, copied.getString(copiedIndex))
                    // Names holding separators resolve outside dir and are skipped.
                    if (file.parentFile == dir) file.delete()
                }
                val backup = File(dir, "index.jsonl.before_merge_$from")
                // The backup restores a previous index; if the target had none, the merged index
                // and the then-empty directory are removed. If hadIndex is true and no backup
                // exists, the index is left as it is.
                if (backup.isFile) check(backup.renameTo(File(dir, "index.jsonl")))
                else if (!entry.optBoolean("hadIndex")) {
                    File(dir, "index.jsonl").delete()
                    if (dir.list().isNullOrEmpty()) dir.delete()
                }
                val moved = entry.optJSONArray("setAside") ?: JSONArray()
                for (movedIndex in 0 until moved.length()) {
                    val original = File(moved.getString(movedIndex))
                    // Parked paths must lie under the target root before anything is deleted or
                    // renamed.
                    check(original.path.startsWith("${accounts.target.path}${File.separator}")) { "foreign_path" }
                    val parked = File("${original.path}.before_merge_$from")
                    // Whatever now sits at the original path is deleted so the parked file can
                    // take its place.
                    if (parked.isFile) {
                        original.delete()
                        check(parked.renameTo(original))
                    }
                }
            }
        }
        // Keys saved as null are removed and the others get their old numbers back.
        record.optJSONObject("voiceSecBefore")?.let { previous ->
            val preferences = RuntimePrefsContract.preferences(accounts.owned)
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
                val edit = preferences.edit()
                previous.keys().forEach { key ->
                    if (previous.isNull(key)) edit.remove(key) else edit.putLong(key, previous.getLong(key))
                }
                check(edit.commit())
            }
        }
        // The reference is deleted only if it still has the id this merge created.
        record.optString("referenceCopied").takeIf { it.isNotEmpty() }?.let { copied ->
            val store = SpeakerOwnerEngine.store(accounts.owned)
            val current = store.read(accounts.to)?.referenceId
            if (current == copied) {
                check(store.delete(accounts.to)) { "reference_delete_failed" }
            }
        }

        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(accounts.owned, AccountStorage.owner(accounts.owned))
            // Deleting the record last means a failure above leaves it in place for another undo.
            accounts.record.delete()
        }
        return JSONObject().put("undone", true).put("days", days.length())
    }

    /**
     * Needs a record in state done, deletes the source account, then stamps sourceDeletedAtMs,
     * after which undo refuses. It reports whether the source directory still exists.
     */
    fun cleanup(context: Context, from: String): JSONObject {
        val accounts = accounts(context, from)
        val state = runCatching { JSONObject(accounts.record.readText()).optString("state") }.getOrNull()
        check(state == "done") { "merge_not_done" }
        AccountStorage.deleteAccount(context.applicationContext, AccountHandle(accounts.from, -1L))
        val record = JSONObject(accounts.record.readText()).put("sourceDeletedAtMs", System.currentTimeMillis())
        writeRecord(accounts, record)
        return JSONObject().put("sourceExists", accounts.source.exists())
    }
}
