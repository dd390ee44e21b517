package com.alvabex

import android.content.Context
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Keeps the voice candidates found for a stored day until the owner confirms
 * one, puts them off, or they expire, and enrolls the confirmed voice.
 *
 * The clustering itself lives in [SpeakerDayGrouper]; this object handles
 * where those results live and how the owner gets to keep or discard them.
 */
object VoiceOwnerDiscovery {
    @JvmStatic
    fun isWavFile(f: File) = f.name.endsWith(".wav")

    private const val TAG = "VoiceDiscovery"
    private const val FILE = "candidates.json"

    private fun dir(ctx: Context) = File(VoiceNightBatch.outDir(ctx), "voices")

    /**
     * True when there is a candidate set waiting for an answer: it was not put
     * off, it holds at least one voice, and the day it came from is still
     * stored.
     */
    fun waiting(ctx: Context): Boolean {
        val o = read(ctx) ?: return false
        // A put-off set stays on disk and can still be read by candidates and confirm.
        if (o.optBoolean("putOff")) return false
        val voices = o.optJSONArray("voices")
        if (voices == null || voices.length() == 0) return false
        return File(VoiceDaySpeechStore.root(ctx), o.optString("day")).isDirectory
    }

    /**
     * True when the candidate set in [voices] names a day that is no longer
     * stored under [speechRoot]. A missing or unreadable set, or one without a
     * day, is not outlived.
     */
    internal fun outlived(voices: File, speechRoot: File): Boolean {
        val day = runCatching {
            File(voices, FILE).takeIf { it.isFile }?.let {
                JSONObject(it.readText()).optString("day")
            }
        }.getOrNull()
        // A missing, unreadable or empty day counts as not outlived. The set is only expired on
        // positive evidence.
        return !day.isNullOrEmpty() && !File(speechRoot, day).isDirectory
    }

    /** Clears the pending set once the day it came from is no longer stored. */
    fun expireIfDayGone(ctx: Context) {
        if (outlived(dir(ctx), VoiceDaySpeechStore.root(ctx))) clear(ctx)
    }

    /**
     * Re-run batch processing for the stored days without waiting for the next
     * charge.
     */
    fun processStoredDays(ctx: Context) {
        // Attempts are cleared first, so the batch does not skip days it has already tried.
        VoiceNightBatch.clearAttempts(ctx)
        NightChargingWork.enqueueIfNeeded(ctx)
        // A running batch is asked to yield before a new start is requested.
        if (VoiceNightBatch.isRunning()) VoiceNightBatch.requestYield("voice_confirmed")
        NightBatchService.start(ctx, "voice_confirmed")
    }

    /** Day the pending set came from; null for a partial set. */
    fun foundDay(ctx: Context): String? = read(ctx)
        ?.takeUnless { it.optBoolean("partial") }
        ?.optString("day")?.takeIf { it.isNotEmpty() }

    /**
     * Persist the voices found for [day] for owner review, replacing any
     * earlier set.
     *
     * @param partial marks a set from a pass that did not check every stored
     *   day; [foundDay] ignores such a set.
     * @return voices kept
     */
    fun save(
        ctx: Context, day: String,
        voices: List<SpeakerDayGrouper.Voice>,
        clips: List<List<ShortArray>>,
        partial: Boolean = false,
    ): Int = synchronized(AccountStorage) {
        // The check and the deletion run under the same lock that clear and putOff take, so no two
        // writers touch the set at once.
        AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
        val dir = dir(ctx)
        // The whole directory is removed first, so preview files from an earlier set never mix
        // with this one.
        dir.deleteRecursively()
        check(dir.isDirectory || dir.mkdirs())

        val arr = org.json.JSONArray()
        voices.forEachIndexed { i, v ->
            val voiceClips = clips.getOrElse(i) { emptyList() }.filter { it.isNotEmpty() }
            // A voice without any usable clip is not written at all.
            if (voiceClips.isEmpty()) return@forEachIndexed
            // Ids follow the position in [voices], so a skipped voice leaves a gap. For example,
            // if the second voice has no clips, the set holds v1 and v3.
            val id = "v${i + 1}"
            VoicePreviewWav.write(File(dir, "$id.wav"), voiceClips, SR, CLIP_GAP)
            // One preview file per clip, besides the combined one above.
            val storedClips = org.json.JSONArray()
            voiceClips.forEachIndexed { j, clip ->
                val name = "$id-preview-${j + 1}.wav"
                VoicePreviewWav.write(File(dir, name), listOf(clip), SR)
                storedClips.put(name)
            }
            arr.put(JSONObject()
                .put("id", id)
                .put("seconds", v.seconds)
                .put("regions", v.regions.size)
                .put("clip", "$id.wav")
                .put("clips", storedClips)
                .put("centroid", org.json.JSONArray(v.centroid.map { it.toDouble() })))
        }
        // Write-then-rename, so a half-written set is never read back.
        val tmp = File(dir, "$FILE.tmp")
        tmp.writeText(JSONObject()
            .put("day", day)
            .put("foundAt", System.currentTimeMillis())
            .put("partial", partial)
            .put("voices", arr)
            .toString())
        // If the rename fails, the temp file stays behind and the earlier set is already gone.
        check(tmp.renameTo(File(dir, FILE)))
        // This is the number of voices written, which can be less than voices.size.
        arr.length()
    }

    /**
     * Development-only diagnostics for the night batch: copies the candidate
     * previews and a per-voice summary, including the similarity to the
     * current enrollment, into the external export directory. It never feeds
     * enrollment.
     */
    fun devCheck(ctx: Context, day: String, voices: List<SpeakerDayGrouper.Voice>): Result<Int> = runCatching {
        val reference = SpeakerOwnerEngine.reference(ctx)
        val dir = File(AccountStorage.externalDir(ctx), "night_batch_export/voices")
        // The export directory is wiped first, so copyTo never meets an existing target.
        dir.deleteRecursively()
        check(dir.isDirectory || dir.mkdirs())
        this.dir(ctx).listFiles(::isWavFile).orEmpty().forEach {
            it.copyTo(File(dir, "${day}_${it.name}"))
        }
        File(dir, "${day}_check.json").writeText(
            JSONArray(voices.mapIndexed { i, voice -> JSONObject()
                .put("id", "v${i + 1}")
                .put("seconds", voice.seconds)
                .put("regions", voice.regions.size)
                .put("cosToEnrollment", reference
                    ?.let { ref -> AsNormScorer.dot(voice.centroid, ref.vector) }
                    ?: JSONObject.NULL)
            }).toString(2))
        Log.i(TAG, "dev check $day voices=${voices.size} written to $dir")
    }.onFailure { Log.w(TAG, "dev check failed: $it") }

    /** The pending set, or null when it is missing or unreadable. */
    private fun read(ctx: Context): JSONObject? = runCatching {
        File(dir(ctx), FILE).takeIf { it.isFile }?.let { JSONObject(it.readText()) }
    }.getOrNull()

    /**
     * The pending set in the shape the viewer renders. Returns an empty set
     * rather than null.
     */
    fun candidates(ctx: Context): Map<String, Any> {
        val empty = mapOf<String, Any>("day" to "", "foundAt" to 0L, "voices" to emptyList<Any>())
        val o = read(ctx) ?: return empty
        // Candidates are only kept while no voice is enrolled; once one exists
        // they are cleared.
        if (SpeakerOwnerEngine.ready(ctx)) {
            clear(ctx)
            return empty
        }
        if (!File(VoiceDaySpeechStore.root(ctx), o.optString("day")).isDirectory) {
            clear(ctx)
            return empty
        }
        // The set is kept but shown as empty when it has no voice list.
        val arr = o.optJSONArray("voices") ?: return empty
        return mapOf(
            "day" to o.optString("day"),
            "foundAt" to o.optLong("foundAt"),
            "voices" to (0 until arr.length()).mapNotNull { i ->
                val v = arr.getJSONObject(i)
                val file = File(dir(ctx), v.optString("clip"))
                // Use the stored per-clip previews that still exist. Legacy
                // sets without them are split from the combined clip.
                val stored = v.optJSONArray("clips")
                val stableClips = if (stored != null) {
                    (0 until stored.length()).map { File(dir(ctx), stored.getString(it)) }
                        .filter { it.isFile }
                } else {
                    // Under the storage lock, so the split cannot race a
                    // rewrite or clear of the set.
                    runCatching {
                        synchronized(AccountStorage) {
                            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                            VoicePreviewWav.splitLegacy(file)
                        }
                    }.getOrDefault(emptyList())
                }
                // A voice whose preview files are all gone is left out of the view.
                if (stableClips.isEmpty()) null
                else mapOf("id" to v.getString("id"),
                    "seconds" to v.optDouble("seconds").toInt(),
                    "clip" to file.absolutePath,
                    "clips" to stableClips.map { it.absolutePath })
            })
    }

    /**
     * Enroll one of the candidates. [id] is matched against the stored set, so
     * only a stored candidate can be enrolled.
     */
    fun confirm(ctx: Context, id: String, foundAt: Long? = null): Map<String, Any> {
        val o = read(ctx) ?: return mapOf("ok" to false, "reason" to "no_candidates")
        // [foundAt] is the timestamp the caller displayed; if the set was
        // replaced since, enroll nothing.
        if (foundAt != null && o.optLong("foundAt") != foundAt) {
            return mapOf("ok" to false, "reason" to "candidates_changed")
        }
        val arr = o.optJSONArray("voices") ?: return mapOf("ok" to false, "reason" to "no_candidates")
        val chosen = (0 until arr.length()).map { arr.getJSONObject(it) }
            .firstOrNull { it.optString("id") == id }
            ?: return mapOf("ok" to false, "reason" to "unknown_voice")

        // The centroid came off disk and gets used for comparison from here
        // on; renormalize rather than trust it.
        val ca = chosen.getJSONArray("centroid")
        // Exactly 256 values are read. A shorter stored array throws here, outside the try below,
        // so the caller gets the exception instead of a reason map. Extra values are ignored.
        val c = FloatArray(WeSpeakerReference.DIMENSION) { ca.getDouble(it).toFloat() }
        val norm = kotlin.math.sqrt(c.fold(0.0) { a, x -> a + x.toDouble() * x.toDouble() })
        // Written as a negated comparison so that a NaN norm is rejected too, not only a zero one.
        if (!(norm > 1e-9)) return mapOf("ok" to false, "reason" to "invalid_voice")
        // For example, a centroid starting 3, 4 with all other values 0 has norm 5 and becomes
        // 0.6, 0.8.
        for (i in c.indices) c[i] = (c[i] / norm).toFloat()
        try {
            val owner = checkNotNull(AccountStorage.owner(ctx).id)
            SpeakerOwnerEngine.store(ctx).save(
                WeSpeakerReference(owner, UUID.randomUUID().toString(),
                    System.currentTimeMillis(),
                    maxOf(1, chosen.optInt("regions", 1)), c), null)
            // Only reached once the reference is saved. If saving throws, the candidates stay so
            // the owner can try again.
            clear(ctx)
            Log.i(TAG, "confirmed ${o.optString("day")} $id " +
                "seconds=${chosen.optDouble("seconds").toInt()}")
            processStoredDays(ctx)
            return mapOf("ok" to true, "day" to o.optString("day"))
        } catch (e: Exception) {
            Log.e(TAG, "confirm failed", e)
            return mapOf("ok" to false, "reason" to "storage_error")
        } finally {
            // Wipe the local copy of the voiceprint.
            c.fill(0f)
        }
    }

    /** Marks the pending set as put off, so [waiting] stops reporting it. */
    fun putOff(ctx: Context) {
        // A failed write is ignored. The notice is cancelled either way. The set is read under the
        // storage lock, so a set saved meanwhile is not overwritten by the one read before it.
        runCatching {
            synchronized(AccountStorage) {
                val o = read(ctx) ?: return
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                File(dir(ctx), FILE).writeText(o.put("putOff", true).toString())
            }
        }
        VoiceAskNotice.cancel(ctx)
    }

    /** Forget the candidates and cancel the notice. */
    fun clear(ctx: Context) {
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            dir(ctx).deleteRecursively()
        }
        VoiceAskNotice.cancel(ctx)
    }

    private const val SR = 16_000
    const val CLIPS = 3
    /** 4 s at [SR]. */
    const val CLIP_SAMPLES = 64_000
    /** 0.3 s of silence between the clips in the combined preview. */
    private const val CLIP_GAP = 4_800
}
