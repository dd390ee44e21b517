package com.alvabex

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.BufferedOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.json.JSONObject

/**
 * The day's speech as AAC under `<account no-backup>/voice_day_speech/<day>/`, with one
 * `index.jsonl` line {"file", "samples", "at"} per stretch of continuous audio in a file. An
 * instance belongs to the live service in live-STT-off mode; its worker thread owns the encoder.
 */
class VoiceDaySpeechStore private constructor(private val ctx: Context) {
    private val worker = Executors.newSingleThreadExecutor(NamedThreadFactory(4))

    /** Samples handed over and not yet taken by the worker. */
    private val queued = AtomicLong()
    @Volatile
    private var failed = false
    private var closed = false
    private var lastDay: String? = null

    /** The file being written. Worker thread only. */
    private var part: Part? = null

    private inner class Part(val day: String, val file: File) {
        val out = BufferedOutputStream(file.outputStream())
        val aac = try {
            VoiceDaySpeechAac.open(out)
        } catch (e: Exception) {
            out.close()
            file.delete()
            throw e
        }
        var samples = 0L
        var segmentAt = 0L
        var segmentSamples = 0L

        fun add(pcm: ShortArray, at: Long) {
            // A chunk that does not follow on in wall time starts a new stretch in the same file.
            val expected = segmentAt + segmentSamples * 1000L / SAMPLE_RATE
            if (segmentSamples > 0 && abs(at - expected) > VoiceNightSpans.CONTINUOUS_MS) endSegment()
            if (segmentSamples == 0L) segmentAt = at
            aac.encode(pcm)
            segmentSamples += pcm.size
            samples += pcm.size
        }

        fun endSegment() {
            if (segmentSamples == 0L) return
            out.flush()
            val line = JSONObject().put("file", file.name).put("samples", segmentSamples).put("at", segmentAt)
            synchronized(Companion) {
                File(file.parentFile, "index.jsonl").appendText("$line\n")
            }
            segmentSamples = 0
        }
    }

    fun isFailed(): Boolean = failed

    /**
     * The live service hands each read of 16 kHz mono PCM16 here; the first [count] samples are
     * stored, [at] being the wall time of the first one (by default the chunk was read just now,
     * so it began count samples ago). It never blocks: a worker that has fallen [MAX_BACKLOG]
     * samples behind fails the store with "encoder_behind".
     */
    @Synchronized
    fun write(pcm: ShortArray, count: Int, at: Long = System.currentTimeMillis() - count * 1000L / SAMPLE_RATE) {
        if (failed || closed || count <= 0) return
        if (queued.addAndGet(count.toLong()) > MAX_BACKLOG) {
            queued.addAndGet(-count.toLong())
            fail("encoder_behind", null)
            return
        }
        val day = day(at)
        if (day != lastDay) {
            lastDay = day
            worker.execute(VoiceStoreTask(this, day, 1))
        }
        val chunk = pcm.copyOf(count)
        worker.execute { add(chunk, at) }
    }

    private fun add(pcm: ShortArray, at: Long) {
        try {
            if (failed) return
            val current = part ?: begin(day(at)) ?: return
            current.add(pcm, at)
            if (current.samples >= FILE_SAMPLES) finishEncoder(this)
        } catch (e: Exception) {
            // NightReport tells the failure by its type: IO, encoder (IllegalState) or other.
            fail("write", e)
            runCatching { finishEncoder(this) }
        } finally {
            queued.addAndGet(-pcm.size.toLong())
        }
    }

    private fun begin(day: String): Part? {
        val dir = File(root(ctx), day)
        check(dir.isDirectory || dir.mkdirs()) { "day_dir" }
        if (!roomLeft(ctx, dir)) {
            failed = true
            return null
        }
        // Files are named by the wall time they begin at; the next free millisecond on a clash.
        val file = generateSequence(System.currentTimeMillis()) { it + 1 }
            .map { File(dir, "$it.aac") }
            .first { it.createNewFile() }
        return Part(day, file).also { part = it }
    }

    private fun fail(reason: String, error: Throwable?) {
        if (failed) return
        failed = true
        Log.w(TAG, "day speech stopped: $reason", error)
        // Reported on a thread of its own, so neither the caller nor the worker waits on it.
        Thread({ NightReport.speechFailed(ctx, reason, error) }, "VoiceDaySpeechReport").start()
    }

    /** Stops taking audio; the worker finishes the open file and ends. */
    @Synchronized
    fun close() {
        if (closed) return
        closed = true
        worker.execute(CleanupTask(this, 8))
        worker.shutdown()
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val TAG = "VoiceDaySpeech"
        private const val PREFS = "voice_day_speech"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_KEEP_DAYS = "keep_days"
        private const val KEY_LIVE_STT_OFF = "live_stt_off"
        private const val DEFAULT_KEEP_DAYS = 7
        private const val DAY_MS = 86_400_000L

        // A file holds at most 5 minutes; a worker 30 s behind has fallen behind.
        private const val FILE_SAMPLES = 5L * 60L * SAMPLE_RATE
        private const val MAX_BACKLOG = 30L * SAMPLE_RATE
        private const val MIN_FREE_BYTES = 100L * 1_048_576L
        private const val EXCHANGE = "voice_day_speech_export"
        private val DAY = Regex("""\d{4}-\d{2}-\d{2}""")
        private val SEOUL = TimeZone.getTimeZone("Asia/Seoul")

        fun day(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = SEOUL }.format(Date(ms))

        fun root(ctx: Context): File = File(AccountStorage.noBackupDir(ctx), "voice_day_speech")

        fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, true)

        fun setEnabled(ctx: Context, on: Boolean) = edit(ctx) { putBoolean(KEY_ENABLED, on) }

        /** Days kept before today; 0 or less goes back to the default. */
        fun setKeepDays(ctx: Context, days: Int) =
            edit(ctx) { if (days > 0) putInt(KEY_KEEP_DAYS, days) else remove(KEY_KEEP_DAYS) }

        private fun keepDays(ctx: Context): Int = prefs(ctx).getInt(KEY_KEEP_DAYS, DEFAULT_KEEP_DAYS)

        fun liveSttOff(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_LIVE_STT_OFF, false)

        fun setLiveSttOff(ctx: Context, on: Boolean) = edit(ctx) { putBoolean(KEY_LIVE_STT_OFF, on) }

        private fun prefs(ctx: Context): SharedPreferences = AccountStorage.preferences(AccountStorage.bind(ctx), PREFS)

        private fun edit(ctx: Context, change: SharedPreferences.Editor.() -> Unit) {
            val owner = AccountStorage.bind(ctx)
            AccountStorage.writeOwned(owner) { check(prefs(owner).edit().apply(change).commit()) }
        }

        /** Deletes the day folders older than the kept number of days before today. */
        fun expireOld(ctx: Context) {
            val owner = AccountStorage.bind(ctx)
            val limit = day(System.currentTimeMillis() - keepDays(owner) * DAY_MS)
            root(owner).listFiles(FileFilterDispatch(4))
                ?.filter { it.name < limit }
                ?.forEach { dir -> AccountStorage.writeOwned(owner) { dir.deleteRecursively() } }
        }

        /** Copies a day folder from the external exchange folder into the store (dev). */
        fun import(ctx: Context, day: String) {
            require(DAY.matches(day)) { "bad_day" }
            val owner = AccountStorage.bind(ctx)
            val from = File(AccountStorage.externalDir(owner), "$EXCHANGE/$day")
            check(isDirectoryEntry(from)) { "nothing_to_import" }
            AccountStorage.writeOwned(owner) { from.copyRecursively(File(root(owner), day), overwrite = true) }
        }

        /** Copies a day folder to the external exchange folder (dev). */
        fun export(ctx: Context, day: String) {
            require(DAY.matches(day)) { "bad_day" }
            val owner = AccountStorage.bind(ctx)
            val from = File(root(owner), day)
            check(isDirectoryEntry(from)) { "nothing_to_export" }
            from.copyRecursively(File(AccountStorage.externalDir(owner), "$EXCHANGE/$day"), overwrite = true)
        }

        fun status(ctx: Context): JSONObject {
            val owner = AccountStorage.bind(ctx)
            val days = JSONObject()
            root(owner).listFiles(FileFilterDispatch(4))?.sortedBy { it.name }?.forEach { dir ->
                val index = File(dir, "index.jsonl")
                val samples = if (index.isFile) AccountVoiceMerge.samples(index.readLines()) else 0L
                days.put(
                    dir.name,
                    JSONObject()
                        .put("seconds", samples / SAMPLE_RATE)
                        .put("files", dir.listFiles(FileFilterDispatch(1))?.size ?: 0),
                )
            }
            return JSONObject()
                .put("enabled", enabled(owner))
                .put("keepDays", keepDays(owner))
                .put("liveSttOff", liveSttOff(owner))
                .put("exchangeDir", File(AccountStorage.externalDir(owner), EXCHANGE).path)
                .put("days", days)
        }

        /** A store for the live service, or null when saving is off or the store cannot start. */
        fun open(ctx: Context): VoiceDaySpeechStore? {
            val owner = AccountStorage.bind(ctx)
            return try {
                if (!enabled(owner)) return null
                val dir = root(owner)
                check(dir.isDirectory || dir.mkdirs()) { "root_dir" }
                if (!roomLeft(owner, dir)) return null
                StorageLowNotice.clear(owner)
                VoiceDaySpeechStore(owner)
            } catch (e: Exception) {
                NightReport.speechFailed(owner, "open", e)
                null
            }
        }

        /** False, after reporting storage_low and posting the notice, when space runs short. */
        private fun roomLeft(ctx: Context, dir: File): Boolean {
            val free = StatFs(dir.path).availableBytes
            if (free >= MIN_FREE_BYTES) return true
            NightReport.speechFailed(ctx, "storage_low", null)
            StorageLowNotice.post(ctx, free)
            return false
        }

        fun isDirectoryEntry(file: File): Boolean = file.isDirectory

        fun isDayDirectory(file: File): Boolean = file.isDirectory && DAY.matches(file.name)

        @JvmStatic
        fun newWorkerThread(runnable: Runnable): Thread = Thread(runnable, "VoiceDaySpeech")

        /** Drains the encoder and indexes the open file. Worker thread. */
        @JvmStatic
        fun finishEncoder(store: VoiceDaySpeechStore) {
            val current = store.part ?: return
            store.part = null
            try {
                current.aac.finish()
            } finally {
                current.endSegment()
                current.aac.release()
                current.out.close()
            }
        }

        /** Reports a day the store has finished with as closed at rollover. */
        @JvmStatic
        fun reportDayClosed(store: VoiceDaySpeechStore, day: String) =
            NightReport.closeDay(store.ctx, day, NightReport.CLOSE_ROLLOVER)

        /** At a day change: finishes the open file if it belongs to an earlier day. Worker thread. */
        fun finishIfBeforeDay(store: VoiceDaySpeechStore, day: String) {
            val old = store.part?.day ?: return
            if (old >= day) return
            finishEncoder(store)
            Thread(VoiceStoreTask(store, old, 0), "VoiceDaySpeechReport").start()
        }
    }
}
