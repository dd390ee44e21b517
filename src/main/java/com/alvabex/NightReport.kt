/*
 * Turns night-batch lifecycle events into diagnostic events made only of numbers and sends them
 * through SttDiagnostics via emit. The events are alarm fires, start decisions, refused starts,
 * batch start and end, day-speech failures and day closes. Pure helpers map reason, trigger and
 * end strings to Long codes. A per-account preferences file holds the running batch's day, trigger
 * and start time from started until end or reportInterrupted clears it, plus one marker per closed
 * day. Each reporting entry point runs inside safely, so a reporting error is logged by class name
 * and not thrown to the caller.
 */
package com.alvabex

import android.app.AlarmManager
import android.content.Context
import android.os.BatteryManager
import android.os.Looper
import android.os.StatFs
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Diagnostics about night batches; reporting failures are only logged.
 */
object NightReport {
    /**
     * Values for closeDay's source argument, sent as trigger_code on the DAY_CLOSE event.
     */
    const val CLOSE_ALARM = 1L
    const val CLOSE_ROLLOVER = 2L
    const val CLOSE_APP_OPEN = 3L

    /**
     * Outcome codes chosen by decisionCode from the start of the reason string; 9 is the fallback
     * and STORAGE_LOW comes after it as 10.
     */
    const val DECISION_GO = 1L
    const val DECISION_ALREADY_RUNNING = 2L
    const val DECISION_NOT_NIGHT = 3L
    const val DECISION_NO_STORED_SPEECH = 4L
    const val DECISION_NOTHING_LEFT = 5L
    const val DECISION_BATTERY_LOW = 6L
    const val DECISION_COLLECTION_ACTIVE = 7L
    const val DECISION_TRIGGER_ERROR = 8L
    const val DECISION_OTHER = 9L
    const val DECISION_STORAGE_LOW = 10L

    /**
     * Outcome codes for NIGHT_BATCH; endCodes picks most of them, and reportInterrupted sends
     * END_KILLED for a stored running batch that no longer runs.
     */
    const val END_DONE = 1L
    const val END_YIELDED = 2L
    const val END_REGISTRATION = 3L
    const val END_NO_SPEECH = 4L
    const val END_RECOGNIZER = 5L
    const val END_MODEL_ONLY = 6L
    const val END_FAILED = 7L
    const val END_KILLED = 8L
    const val END_OTHER = 9L

    /**
     * Reason codes sent under END_FAILED, chosen by failedCode from the exception class name in
     * the end string.
     */
    const val FAILED_MEMORY = 1L
    const val FAILED_NO_ONDEVICE = 2L
    const val FAILED_STATE = 3L
    const val FAILED_IO = 4L
    const val FAILED_SECURITY = 5L
    const val FAILED_UNSUPPORTED = 6L
    const val FAILED_ACCOUNT = 7L
    const val FAILED_OTHER = 9L

    /**
     * Reason code sent under END_OTHER when the end string is exactly storage_low.
     */
    const val OTHER_STORAGE_LOW = 1L

    /**
     * Codes from speechFailureCode, each reported at most once per day by speechFailed.
     */
    const val SPEECH_STORAGE_LOW = 1L
    const val SPEECH_ENCODER_BEHIND = 2L
    const val SPEECH_ENCODER = 3L
    const val SPEECH_IO = 4L
    const val SPEECH_OPEN = 5L
    const val SPEECH_OTHER = 9L
    /**
     * These share the reason_code field with numbers parsed from "error:<n>" under END_RECOGNIZER.
     */
    const val RECOGNIZER_EOF_TIMEOUT = 101L
    const val RECOGNIZER_START_FAILED = 102L
    const val RECOGNIZER_NO_TEXT = 103L
    const val RECOGNIZER_ENDED_EARLY = 104L

    /**
     * Reason codes under END_YIELDED, matched exactly by yieldCode.
     */
    const val YIELD_CAPTURE_START = 1L
    const val YIELD_COLLECTION_STOP = 2L
    const val YIELD_FGS_TIMEOUT = 3L
    const val YIELD_ACCOUNT = 4L
    const val YIELD_OTHER = 9L

    /**
     * Stage values a caller passes to startRefused, which sends them as outcome_code.
     */
    const val REFUSED_START_SERVICE = 1L
    const val REFUSED_FOREGROUND = 2L

    private const val TAG = "NightReport"
    private const val PREFS = "night_report"
    /**
     * A marker key is this prefix followed by the day string; closeDay sets it and prunes old
     * ones.
     */
    private const val CLOSED_PREFIX = "day_closed_"
    /**
     * Milliseconds handed to SttDiagnostics.drain after each emit made off the main thread.
     */
    private const val DRAIN_MS = 4_000L
    /**
     * The three running keys are written together by started, read by reportInterrupted and
     * removed together by finished.
     */
    private const val KEY_RUNNING_DAY = "running_day"
    private const val KEY_RUNNING_TRIGGER = "running_trigger"
    private const val KEY_RUNNING_SINCE = "running_since"
    /**
     * Holds "day:code" pairs already sent by speechFailed; it lives only in memory, so it starts
     * empty in each process and gains one entry per new pair.
     */
    private val speechReported = ConcurrentHashMap.newKeySet<String>()
    private val dayPattern = Regex("""\d{4}-\d{2}-\d{2}""")
    /**
     * Takes one to three digits right before a percent sign, so "battery_low:12%" yields 12.
     */
    private val levelPattern = Regex("""(\d{1,3})%""")
    private val errorPattern = Regex("""error:(\d+)""")

    /** Metrics for a closed day; each value that cannot be read reports -1. */
    private fun dayCloseMetrics(ctx: Context, day: String): Map<String, Long> {
        // Sums the samples field over every JSON line of the day's index.jsonl, then divides by
        // 16,000 with truncation. For example, 23,999 samples give 1. A line that fails to parse
        // adds 0, and a missing index gives 0. Any other failure gives -1.
        val stored = runCatching {
            val index = File(File(VoiceDaySpeechStore.root(ctx), day), "index.jsonl")
            if (index.isFile) index.useLines { lines ->
                lines.fold(0L) { total, line ->
                    total + runCatching { JSONObject(line).optLong("samples") }.getOrDefault(0L)
                } / 16_000L
            } else 0L
        }.getOrDefault(-1L)
        // Reads the voice_sec_ counter for the day, defaulting to 0 when it is absent.
        val counted = runCatching {
            RuntimePrefsContract.preferences(ctx).getLong("voice_sec_$day", 0L)
        }.getOrDefault(-1L)
        // Reads the battery capacity property; any exception becomes -1.
        val battery = runCatching {
            (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toLong()
        }.getOrDefault(-1L)
        // saving_enabled and night_done are read without runCatching. A failure in either leaves
        // dayCloseMetrics, skips the emit and the marker, and is logged by closeDay's safely.
        return mapOf(
            "night_day" to dayKey(day),
            "stored_sec" to stored,
            "collect_sec" to counted,
            "saving_enabled" to if (VoiceDaySpeechStore.enabled(ctx)) 1L else 0L,
            "battery_level" to battery,
            "night_done" to if (VoiceNightBatch.done(ctx, day)) 1L else 0L,
        )
    }

    /**
     * Every event goes through here, and nothing is sent while AccountStorage.canStartCollection
     * is false.
     */
    internal fun emit(
        context: Context,
        event: SttDiagnosticEvent,
        metrics: Map<String, Long>,
    ) {
        if (!AccountStorage.canStartCollection(context)) return
        // A new SttDiagnostics is made for each event, with a supplier that adds no extra metrics.
        val diagnostics = SttDiagnostics(context) { emptyMap() }
        try {
            diagnostics.event(event, metrics)
        } finally {
            // Closing in finally releases the instance even when event throws; that exception
            // still reaches the caller's safely.
            diagnostics.close()
        }
        // Waiting for delivery is not allowed on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SttDiagnostics.drain(DRAIN_MS)
        }
    }

    /** 1 if exact alarms may be scheduled, 0 if not, -1 if that cannot be read. */
    private fun exactAlarmPermission(context: Context): Long = runCatching {
        // The !! turns a missing AlarmManager into an exception, which runCatching reports as -1.
        if (context.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()) 1L
        else 0L
    }.getOrDefault(-1L)

    /**
     * Clears the running record with a synchronous commit under the AccountStorage lock. If
     * assertCurrent throws, nothing is removed and safely logs the error.
     */
    private fun finished(context: Context) =
        safely("finished") {
            val ctx = AccountStorage.bind(context)
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                AccountStorage.preferences(ctx, PREFS).edit()
                    .remove(KEY_RUNNING_DAY)
                    .remove(KEY_RUNNING_TRIGGER)
                    .remove(KEY_RUNNING_SINCE)
                    .commit()
            }
        }

    /**
     * Catches every Throwable, Errors included, and logs only the class name; return@safely inside
     * the action leaves just the action.
     */
    private inline fun safely(what: String, action: () -> Unit) {
        try {
            action()
        } catch (throwable: Throwable) {
            Log.w(TAG, "report $what: ${throwable.javaClass.simpleName}")
        }
    }

    /** Reports an alarm fire and then closes the day before. */
    fun alarmFired(context: Context, kind: String, mode: String, delayMs: Long) =
        safely("alarm") {
            // An alarm after midnight therefore reports and closes the day that just ended.
            val day = yesterday()
            // Any kind other than "morning" counts as 1, and an unknown mode is sent as 9.
            emit(
                context,
                SttDiagnosticEvent.ALARM_FIRED,
                mapOf(
                    "night_day" to dayKey(day),
                    "alarm_kind" to if (kind == "morning") 2L else 1L,
                    "alarm_mode" to
                        when (mode) {
                            "exact" -> 1L
                            "inexact" -> 2L
                            "inexact_backup" -> 3L
                            else -> 9L
                        },
                    "delay_ms" to delayMs,
                    "exact_alarm_permission" to exactAlarmPermission(context),
                    "collection_running" to if (VoicePipeSttService.isRunning()) 1L else 0L,
                ),
            )
            // Runs after the emit inside the same safely, so a failing emit also skips the close.
            closeDay(context, day, CLOSE_ALARM)
        }

    /** Only a day already behind us can be closed, and each day only once. */
    fun closeDay(context: Context, day: String, source: Long) =
        safely("close") {
            // Day strings are compared as text, so today or any later day returns at once. This
            // ordering matches dates only for fixed-width, year-first day strings.
            if (day >= VoiceDaySpeechStore.day(System.currentTimeMillis())) return@safely
            val ctx = AccountStorage.bind(context)
            AccountStorage.preferences(ctx, PREFS).let { prefs ->
                val key = CLOSED_PREFIX + day
                if (prefs.getBoolean(key, false)) return@safely
                // The event is sent before the marker is written. If metrics or emit throw, no
                // marker is stored and a later call tries again.
                emit(
                    ctx,
                    SttDiagnosticEvent.DAY_CLOSE,
                    dayCloseMetrics(ctx, day) + ("trigger_code" to source),
                )
                synchronized(AccountStorage) {
                    // If the bound account is no longer current this throws, and the marker is not
                    // written even though the event has been sent.
                    AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                    val editor = prefs.edit().putBoolean(key, true)
                    // Closed-day markers older than 30 days are dropped.
                    val horizon = VoiceDaySpeechStore.day(System.currentTimeMillis() - 30L * 86_400_000L)
                    prefs.all.keys
                        .filter { it.startsWith(CLOSED_PREFIX) && it.removePrefix(CLOSED_PREFIX) < horizon }
                        .forEach { editor.remove(it) }
                    editor.commit()
                }
            }
        }

    /**
     * Strips dashes and parses the rest, so "YYYY-MM-DD" becomes the number YYYYMMDD; text that
     * does not parse gives 0.
     */
    fun dayKey(day: String): Long = day.replace("-", "").toLongOrNull() ?: 0L

    fun decision(
        context: Context,
        trigger: String,
        why: String,
    ) {
        // Dev runs return before anything else, including the check for an interrupted batch.
        if (isDev(trigger)) return
        safely("decision") {
            // A stored record from a batch that died is reported as killed before the new decision
            // is sent.
            reportInterrupted(context)
            // Falls back to yesterday when the reason names no day.
            val day = decisionDay(why) ?: yesterday()
            // battery_level is added only when the reason quotes a percentage.
            val base = mapOf(
                "night_day" to dayKey(day),
                "trigger_code" to triggerCode(trigger),
                "outcome_code" to decisionCode(why),
                "collection_running" to if (VoicePipeSttService.isRunning()) 1L else 0L,
            )
            emit(
                context,
                SttDiagnosticEvent.NIGHT_DECISION,
                decisionBattery(why)?.let { base + ("battery_level" to it) } ?: base,
            )
        }
    }

    /** Battery level quoted in the reason as "<n>%", if any. */
    fun decisionBattery(why: String): Long? =
        levelPattern.find(why)?.groupValues?.get(1)?.toLongOrNull()

    /** Everything not recognized lands in "other". */
    fun decisionCode(why: String): Long =
        when {
            why.startsWith("go:") -> DECISION_GO
            why.startsWith("already_running") -> DECISION_ALREADY_RUNNING
            why.startsWith("not_night") -> DECISION_NOT_NIGHT
            why.startsWith("no_stored_speech") -> DECISION_NO_STORED_SPEECH
            // A reason waiting on voice confirmation shares the nothing-left code.
            why.startsWith("nothing_left") ||
                why.startsWith("awaiting_voice_confirmation") -> DECISION_NOTHING_LEFT
            why.startsWith("battery_low") -> DECISION_BATTERY_LOW
            why.startsWith("collection_active") -> DECISION_COLLECTION_ACTIVE
            why.startsWith("trigger_error") -> DECISION_TRIGGER_ERROR
            why.startsWith("storage_low") -> DECISION_STORAGE_LOW
            else -> DECISION_OTHER
        }

    /** The first date named in the reason, if any. */
    fun decisionDay(why: String): String? = dayPattern.find(why)?.value

    /**
     * Sends the batch summary and then clears the running record. Missing measures default to -1
     * and missing counts default to 0.
     */
    fun end(
        context: Context,
        day: String,
        trigger: String,
        summary: JSONObject,
        yieldReason: String,
        attempts: Int,
    ) {
        if (isDev(trigger)) return
        safely("end") {
            // A missing end becomes the empty string, which maps to END_OTHER with reason 0 and
            // night_result 6.
            val end = summary.optString("end")
            val (reason, detail) = endCodes(end, yieldReason)
            emit(
                context,
                SttDiagnosticEvent.NIGHT_BATCH,
                mapOf(
                    "night_day" to dayKey(day),
                    "night_result" to nightResult(end),
                    "duration_ms" to summary.optLong("totalMs", -1),
                    "battery_start" to summary.optLong("batteryStart", -1),
                    "battery_end" to summary.optLong("batteryEnd", -1),
                    "own_seconds" to summary.optLong("ownSeconds", -1),
                    "trigger_code" to triggerCode(trigger),
                    "outcome_code" to reason,
                    "reason_code" to detail,
                    // An absent field counts as complete.
                    "day_complete" to if (summary.optBoolean("dayComplete", true)) 1L else 0L,
                    "stored_sec" to summary.optLong("storedSeconds", -1),
                    "own_lines" to summary.optLong("ownLines", 0),
                    "heard_lines" to summary.optLong("heardLines", 0),
                    "skipped_files" to summary.optLong("skippedFiles", 0),
                    "text_written" to if (summary.optBoolean("textWritten", false)) 1L else 0L,
                    "charging" to if (summary.optBoolean("charging", false)) 1L else 0L,
                    "attempts" to attempts.toLong(),
                ),
            )
            // Runs only after a successful emit. If emit throws, the running record stays, and a
            // later reportInterrupted reports the batch as killed once no batch is running.
            finished(context)
        }
    }

    /** Everything not recognized becomes 6. */
    fun nightResult(end: String): Long =
        when {
            // This grouping is coarser than endCodes. For example, "recognizer_error:7" gives 6
            // here but END_RECOGNIZER in endCodes, and "battery_low" gives 5 here but END_OTHER
            // with reason 0 there.
            end == "done" -> 1L
            end == "yielded" -> 2L
            // This also covers "failed:" strings, but a bare "failed" gets END_OTHER in endCodes.
            end.startsWith("failed") -> 3L
            end == "registration_required" || end.startsWith("voices_") -> 4L
            end == "battery_low" -> 5L
            else -> 6L
        }

    /** Outcome and reason codes for a batch end. */
    fun endCodes(
        end: String,
        yieldReason: String,
    ): Pair<Long, Long> =
        when {
            end == "done" -> END_DONE to 0L
            end == "yielded" -> END_YIELDED to yieldCode(yieldReason)
            end == "registration_required" -> END_REGISTRATION to 0L
            // "voices_found" gives reason 1, and any other voices_ suffix gives 2.
            end.startsWith("voices_") ->
                END_REGISTRATION to if (end == "voices_found") 1L else 2L
            end == "no_stored_speech" -> END_NO_SPEECH to 0L
            // Digits after "error:" become the reason, so "recognizer_error:7" yields
            // (END_RECOGNIZER, 7); with no digits the reason is 0.
            end.startsWith("recognizer_error") ->
                END_RECOGNIZER to
                    (errorPattern.find(end)?.groupValues?.get(1)?.toLongOrNull() ?: 0L)
            // The fixed codes from 101 upward keep these timeouts and failures distinct from most
            // parsed error numbers.
            end.startsWith("recognizer_eof_timeout") -> END_RECOGNIZER to RECOGNIZER_EOF_TIMEOUT
            end.startsWith("recognizer_start_failed") -> END_RECOGNIZER to RECOGNIZER_START_FAILED
            end.startsWith("no_text_for_5min") -> END_RECOGNIZER to RECOGNIZER_NO_TEXT
            end.startsWith("recognizer_ended_early") -> END_RECOGNIZER to RECOGNIZER_ENDED_EARLY
            end == "model_only" -> END_MODEL_ONLY to 0L
            // The colon is required here, unlike nightResult's bare "failed" prefix.
            end.startsWith("failed:") -> END_FAILED to failedCode(end)
            end == "storage_low" -> END_OTHER to OTHER_STORAGE_LOW
            else -> END_OTHER to 0L
        }

    fun failedCode(end: String): Long {
        // Takes the text between "failed:" and the next colon, so "failed:SecurityException:x"
        // gives SecurityException and the code 5.
        val kind = end.removePrefix("failed:").substringBefore(':')
        return when {
            kind == "OutOfMemoryError" -> FAILED_MEMORY
            // This searches the whole end string, so the marker wins over every later kind but not
            // over OutOfMemoryError.
            end.contains("ondevice_unavailable") -> FAILED_NO_ONDEVICE
            kind == "NoClassDefFoundError" || kind == "NoSuchMethodError" || kind == "NoSuchFieldError" ->
                FAILED_UNSUPPORTED
            kind == "AccountChangedException" -> FAILED_ACCOUNT
            kind == "SecurityException" -> FAILED_SECURITY
            // Any *IOException counts as I/O.
            kind.endsWith("IOException") || kind == "FileNotFoundException" -> FAILED_IO
            kind == "IllegalStateException" || kind == "IllegalArgumentException" -> FAILED_STATE
            else -> FAILED_OTHER
        }
    }

    /**
     * Only exact matches count; an empty or unknown reason gives 9.
     */
    fun yieldCode(reason: String): Long =
        when (reason) {
            "capture_start" -> YIELD_CAPTURE_START
            "collection_stop" -> YIELD_COLLECTION_STOP
            "fgs_timeout" -> YIELD_FGS_TIMEOUT
            "account" -> YIELD_ACCOUNT
            else -> YIELD_OTHER
        }

    /**
     * Reports a stored running batch that is no longer running in this process as killed.
     */
    fun reportInterrupted(context: Context) {
        safely("interrupted") {
            // While a batch runs here, its record is live and must not be reported.
            if (VoiceNightBatch.isRunning()) return@safely
            val ctx = AccountStorage.bind(context)
            val prefs = AccountStorage.preferences(ctx, PREFS)
            // Without a stored day there is nothing to report.
            val day = prefs.getString(KEY_RUNNING_DAY, null) ?: return@safely
            val trigger = prefs.getString(KEY_RUNNING_TRIGGER, "") ?: ""
            val since = prefs.getLong(KEY_RUNNING_SINCE, 0L)
            // The record is cleared before the emit, so an emit failure does not lead to the same
            // batch being reported again.
            finished(ctx)
            emit(
                ctx,
                SttDiagnosticEvent.NIGHT_BATCH,
                mapOf(
                    "night_day" to dayKey(day),
                    "night_result" to 6L,
                    "duration_ms" to if (since > 0) System.currentTimeMillis() - since else -1L,
                    "trigger_code" to triggerCode(trigger),
                    "outcome_code" to END_KILLED,
                    "reason_code" to 0L,
                ),
            )
        }
    }

    /**
     * Reports a failure to save day speech, at most once per failure code per store day.
     */
    fun speechFailed(
        context: Context,
        reason: String,
        error: Throwable?,
    ) {
        safely("speech") {
            val code = speechFailureCode(reason, error)
            val day = VoiceDaySpeechStore.day(System.currentTimeMillis())
            // Each failure code is reported once per day.
            if (!speechReported.add("$day:$code")) return@safely
            val freeMb =
                runCatching {
                    // Free space is truncated to whole MiB, so 1.5 MiB is sent as 1; any failure
                    // is sent as -1.
                    StatFs(VoiceDaySpeechStore.root(AccountStorage.bind(context)).path)
                        .availableBytes / (1024 * 1024)
                }.getOrDefault(-1L)
            emit(
                context,
                SttDiagnosticEvent.DAY_SPEECH_FAILED,
                mapOf(
                    "night_day" to dayKey(day),
                    "reason_code" to code,
                    "free_mb" to freeMb,
                ),
            )
        }
    }

    fun speechFailureCode(
        reason: String,
        error: Throwable?,
    ): Long =
        when {
            // Known reasons decide the code first, and the error type is checked only after them.
            reason == "storage_low" -> SPEECH_STORAGE_LOW
            reason == "encoder_behind" -> SPEECH_ENCODER_BEHIND
            reason == "open" -> SPEECH_OPEN
            // Any "add:" reason counts as an encoder failure, whatever the error.
            reason.startsWith("add:") -> SPEECH_ENCODER
            // With an unknown reason and a null error, the code falls through to SPEECH_OTHER.
            error is IOException -> SPEECH_IO
            error is IllegalStateException || error is IllegalArgumentException -> SPEECH_ENCODER
            else -> SPEECH_OTHER
        }

    /** Reports a night batch whose start was refused at [stage]. */
    fun startRefused(
        context: Context,
        trigger: String,
        stage: Long,
        error: Throwable,
    ) {
        if (isDev(trigger)) return
        safely("refused") {
            // The night day is always yesterday, because no day is passed in.
            emit(
                context,
                SttDiagnosticEvent.NIGHT_START_REFUSED,
                mapOf(
                    "night_day" to dayKey(yesterday()),
                    "trigger_code" to triggerCode(trigger),
                    "outcome_code" to stage,
                    "failure_kind" to SttDiagnostics.errorKind(error),
                    "exact_alarm_permission" to exactAlarmPermission(context),
                ),
            )
        }
    }

    /**
     * Records the running batch so that reportInterrupted can report it if end is never called. A
     * record still stored is overwritten without being reported.
     */
    fun started(
        context: Context,
        day: String,
        trigger: String,
    ) {
        // Dev runs store no record, so they are never reported as killed.
        if (isDev(trigger)) return
        safely("started") {
            val ctx = AccountStorage.bind(context)
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                AccountStorage.preferences(ctx, PREFS).edit()
                    .putString(KEY_RUNNING_DAY, day)
                    .putString(KEY_RUNNING_TRIGGER, trigger)
                    .putLong(KEY_RUNNING_SINCE, System.currentTimeMillis())
                    .commit()
            }
        }
    }

    fun triggerCode(trigger: String): Long =
        when {
            trigger == "alarm_0005" -> 1L
            trigger == "alarm_0330" -> 2L
            trigger == "idle_pause" -> 3L
            // "chain" must match exactly, while anything starting with service_chain also gives 4.
            trigger == "chain" || trigger.startsWith("service_chain") -> 4L
            trigger.startsWith("manual") -> 5L
            trigger == "test_alarm" -> 6L
            trigger == "service" -> 7L
            trigger == "catch_up_push" -> 10L
            trigger == "catch_up_tick" -> 11L
            trigger == "catch_up_open" -> 12L
            trigger == "catch_up_login" -> 13L
            trigger == "catch_up_evening" -> 14L
            // Both triggers share code 15, and an unknown trigger gives 9.
            trigger == "voice_confirmed" || trigger == "catch_up_voice" -> 15L
            trigger == "catch_up_charging" -> 16L
            trigger == "same_day_ask" -> 17L
            else -> 9L
        }

    /** Manual and test-alarm runs are not reported. */
    fun isDev(trigger: String): Boolean =
        trigger.startsWith("manual") || trigger == "test_alarm"

    /** The store day one day before [now]. */
    fun yesterday(now: Long = System.currentTimeMillis()): String =
        VoiceDaySpeechStore.day(now - 24L * 3_600_000L)
}
