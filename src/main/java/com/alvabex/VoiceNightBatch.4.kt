package com.alvabex

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.AtomicFile
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.FileFilter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object VoiceNightBatch {
    private val running = AtomicBoolean(false)
    private const val MAX_ATTEMPTS = 3
    private const val MIN_BATTERY_PCT = 30

    /** When the day's summary was written, if the day is done. */
    fun doneAt(context: Context, day: String): Long? {
        if (!done(context, day)) return null
        val summary = File(outDir(AccountStorage.bind(context)), "${day}_summary.json")
        val at = summary.lastModified()
        // lastModified returns 0 for a missing file, and that is reported as null.
        return if (at > 0L) at else null
    }

    /** Remove the leftover tmp directory, then prune old records. */
    fun expireLeftovers(ctx: Context) {
        val out = outDir(ctx)
        val tmp = File(out, "tmp")
        if (tmp.exists()) synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            tmp.deleteRecursively()
        }
        pruneRecords(ctx, out)
    }

    fun autoLog(context: Context, trigger: String, line: String) {
        val ctx = AccountStorage.bind(context)
        Log.i("NightBatch", "auto $trigger $line")
        // Lines read "battery_low:<pct>%:<day>".
        if (line.startsWith("battery_low:")) {
            val day = line.substringAfterLast(':')
            BatteryLowNightNotice.onSkipped(ctx, day)
            // "battery_low:29%:<day>" yields 29. A missing or non-numeric percentage becomes -1.
            val pct = line.substringAfter(':').substringBefore('%').toLongOrNull()
            reportNight(ctx, day, "battery_low", 0L, pct ?: -1L, -1L, 0L)
        }
        // A failed write to auto.log is ignored, so the decision is still reported.
        runCatching {
            outDir(ctx).resolve("auto.log").appendText(
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + trigger + " " + line + "\n")
        }
        NightReport.decision(ctx, trigger, line)
    }

    fun clearAttempts(context: Context): Result<Boolean> = runCatching {
        val ctx = AccountStorage.bind(context)
        val prefs = AccountStorage.preferences(ctx, "voice_night_batch")
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val editor = prefs.edit()
            // Only attempt counters are removed. commit is synchronous, and its result becomes the
            // Result value.
            prefs.all.keys.filter { it.startsWith("attempts_") }.forEach { editor.remove(it) }
            editor.commit()
        }
    }

    fun done(context: Context, day: String): Boolean = runCatching {
        val summary = JSONObject(File(outDir(AccountStorage.bind(context)), "${day}_summary.json").readText())
        // A missing dayComplete counts as complete. A missing or unparsable summary means not
        // done.
        summary.optString("end") == "done" && summary.optBoolean("dayComplete", true)
    }.getOrDefault(false)

    fun nightTextDir(ctx: Context): File = File(VoiceTextStore.keepDir(ctx).path + "_night")

    internal fun oldRecords(dir: File, limitDay: String): List<File> =
        dir.listFiles(FileFilter { it.name < limitDay }).orEmpty().toList()

    fun outDir(ctx: Context): File {
        val dir = File(AccountStorage.noBackupDir(ctx), "night_batch")
        // The directory check is repeated under the lock, because another thread may have created
        // it in the meantime.
        if (!dir.isDirectory) synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            check(dir.isDirectory || dir.mkdirs())
        }
        // Move files left in the external directory into the no-backup one.
        val legacy = File(AccountStorage.externalDir(ctx), "night_batch")
        if (ctx.getExternalFilesDir(null) != null && legacy.canonicalFile != dir.canonicalFile) {
            val moved = legacy.listFiles(FileFilter { it.isFile }).orEmpty().takeIf { it.isNotEmpty() }
            if (moved != null) synchronized(AccountStorage) {
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                for (file in moved) {
                    val target = File(dir, file.name)
                    if (!target.exists()) {
                        val part = File(dir, file.name + ".part")
                        // The file is copied to a .part name and then renamed, so the target never
                        // appears half-written. When the target already exists, the external copy
                        // is simply deleted.
                        file.copyTo(part)
                        check(part.renameTo(target))
                    }
                    file.delete()
                }
            }
        }
        return dir
    }

    class Final(val words: List<Pair<Long, String>>, val content: String, val heardAt: Long)

    class Heard(
        val finals: List<Final>,
        val written: Long,
        val reason: String,
    )

    class Placed(
        val span: VoiceNightSpans.Span,
        val from: Long,
        val to: Long,
    )

    internal class Piece(
        val run: VoiceNightSpans.Run,
        val start: Int,
        val end: Int,
        val wallMs: Long,
        val embedding: FloatArray?,
        val identity: SpeakerOwnerDecider.Identity,
    )

    internal class Stop(reason: String) : Exception(reason)

    /** Writes the day's own lines as "[HH:mm] text", oldest first. */
    private fun writeNightText(ctx: Context, day: String, own: File?) {
        /**
         * A missing file still produces an empty text file. Unparsable lines and blank texts are
         * dropped.
         */
        val lines = own?.takeIf { it.isFile }?.readLines() ?: emptyList()
        val entries = lines.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optString("text").isNotBlank() }
            .sortedBy { it.optLong("at") }
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        val text = entries.joinToString("") {
            "[" + fmt.format(Date(it.optLong("at"))) + "] " + it.optString("text").trim() + "\n"
        }
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val dir = nightTextDir(ctx)
            check(dir.isDirectory || dir.mkdirs())
            val file = AtomicFile(File(dir, "$day.txt"))
            val stream = file.startWrite()
            try {
                stream.write(text.toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (e: Exception) {
                // failWrite discards the partial write, so the previous file stays intact.
                file.failWrite(stream)
                throw e
            }
        }
    }

    fun plan(
        context: Context,
        now: Long,
        exclude: Set<String>,
        anyHour: Boolean,
    ): Pair<String?, String> {
        val ctx = AccountStorage.bind(context)
        // This check is only advisory. start makes the binding claim through compareAndSet.
        if (running.get()) return null to "already_running"
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Only hours before 07:00 count as night: 06:59 passes and 07:00 returns not_night, unless
        // anyHour is set.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 7 && !anyHour) return null to "not_night"
        val day = VoiceDaySpeechStore.day(now)
        val prefs = AccountStorage.preferences(ctx, "voice_night_batch")
        // Names are compared as strings, so only days that sort before today are kept, oldest
        // first.
        val storedDays = VoiceDaySpeechStore.root(ctx)
            .listFiles(FileFilter { it.name < day }).orEmpty()
            .map { it.name }.sorted()
        if (storedDays.isEmpty()) return null to "no_stored_speech"
        val target = if (SpeakerOwnerEngine.reference(ctx) != null) {
            storedDays.firstOrNull { it !in exclude &&
                !done(ctx, it) && prefs.getInt("attempts_$it", 0) < MAX_ATTEMPTS }
                ?: return null to "nothing_left:${storedDays.joinToString(",") {
                    "$it:${if (prefs.getInt("attempts_$it", 0) >= MAX_ATTEMPTS) "gave_up"
                    else "unattempted"}" }}"
        } else {
            // Without a reference voice, only the oldest stored day is ever considered.
            if (VoiceEnrollmentReminder.direct(ctx))
                return null to "awaiting_voice_confirmation:${storedDays.first()}"
            val oldest = storedDays.first()
            oldest.takeUnless { it in exclude || done(ctx, it) ||
                VoiceOwnerDiscovery.foundDay(ctx) == it }
            ?: return null to "awaiting_voice_confirmation:${storedDays.first()}"
        }
        NightStorageNotice.pending(ctx)?.let {
            return null to "storage_low:$target:waiting=${it["day"]}"
        }
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
        val pct = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The battery floor applies only when not charging. At 29% this returns
        // "battery_low:29%:<day>", the form autoLog parses.
        if (!bm.isCharging && pct < MIN_BATTERY_PCT)
            return null to "battery_low:$pct%:$target"
        val detail = if (bm.isCharging) "charging" else "$pct%"
        return target to "go:$target:$detail"
    }

    /** Ask the live night to stop politely. Harmless when no night is live. */
    fun requestYield(reason: String, runToken: Any? = null) {
        val stop: ((String) -> Unit)?
        synchronized(running) {
            // Both checks happen under the same lock that start uses to claim the run, so a yield
            // cannot reach a run that is still being set up or belongs to another token.
            if (!running.get() || !acceptsYield(activeRunToken, runToken)) return
            // The reason is written before the flag, so a reader that sees the flag set also sees
            // this reason.
            yieldReason = reason
            yieldRequested = true
            stop = endCurrent
        }
        Log.i("NightBatch", "yield requested: $reason")
        // With no stop callback registered, only the flags are set, and the run has to notice
        // yieldRequested on its own.
        if (stop == null) return
        // The stop callback always runs on the main thread. It runs directly when already there
        // and is posted otherwise.
        if (Looper.myLooper() == Looper.getMainLooper()) stop("yielded")
        else Handler(Looper.getMainLooper()).post { stop("yielded") }
    }

    @Volatile
    private var yieldRequested = false
    @Volatile
    private var yieldReason = ""
    @Volatile
    private var endCurrent: ((String) -> Unit)? = null
    /** Token of the live run; a yield that names a token stops only that run. */
    private var activeRunToken: Any? = null

    /**
     * A null current means no live run. A null requested token matches any run; otherwise the
     * tokens must be the same object, not merely equal.
     */
    internal fun acceptsYield(current: Any?, requested: Any?): Boolean =
        current != null && (requested == null || current === requested)

    fun start(
        context: Context,
        day: String,
        delay: Int?,
        pace: Double,
        threads: Int,
        modelOnly: Boolean,
        resume: Boolean,
        trigger: String,
        discoverDev: Boolean,
        runToken: Any,
        onFinished: ((String) -> Unit)?,
    ): Boolean {
        val ctx = AccountStorage.bind(context)
        synchronized(running) {
            // The claim and the reset of the token and yield fields happen under one lock, so
            // requestYield never sees a new run paired with the previous run's token.
            if (!running.compareAndSet(false, true)) {
                Log.w("NightBatch", "already running")
                return false
            }
            activeRunToken = runToken
            yieldRequested = false
            yieldReason = ""
        }
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alvabex:nightbatch")
            .apply { setReferenceCounted(false); acquire(8 * 60 * 60 * 1000L) }
        Thread({
            runNight(ctx, day, delay, pace, threads, modelOnly,
                trigger, discoverDev, onFinished, lock, resume)
        }, "NightBatch").start()
        return true
    }

    val isRunning: Boolean get() = running.get()

}
