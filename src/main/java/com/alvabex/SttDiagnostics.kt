package com.alvabex

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Diagnostic rows of one account. [event] filters on the caller's thread through the trace and
 * queues the row; one IO thread shared by every instance writes it into the account's outbox,
 * where it stays on disk.
 */
class SttDiagnostics(context: Context, private val state: () -> Map<String, Long>) {
    /** Bound once, so rows queued for this account are refused after a switch. */
    private val context = AccountStorage.bind(context)
    /** Counters the live service feeds (reads, texts, saves, pushes toward Dart); every row carries them. */
    val trace = SttDiagnosticTrace(SystemClock::elapsedRealtime)

    @Suppress("UNCHECKED_CAST")
    private val previousExit by lazy(SttDiagnosticsSupplier(this, 0) as () -> Map<String, Long>)

    @Suppress("UNCHECKED_CAST")
    private val outbox by lazy(SttDiagnosticsSupplier(this, 1) as () -> SttDiagnosticOutbox)

    /** Ticks on the IO thread; cancelled there by [close]. */
    private val heartbeat = io.scheduleWithFixedDelay(
        CleanupTask(this, 6),
        HEARTBEAT_MS,
        HEARTBEAT_MS,
        TimeUnit.MILLISECONDS,
    )

    /**
     * Never blocks: the state, the caller's numbers and the trace's counters are taken now, and
     * the write is queued. Returns false for a repeat the trace holds back.
     */
    fun event(event: SttDiagnosticEvent, metrics: Map<String, Long> = emptyMap()): Boolean {
        val payload = trace.event(event, state() + metrics) ?: return false
        submit(SpeakerAuditTask(this, System.currentTimeMillis(), SystemClock.elapsedRealtime(), event, payload))
        return true
    }

    /** Rows queued before this still get written; [drain] waits for them. */
    fun close() = submit(SttDiagnosticsSupplier(this, 3))

    companion object {
        private const val TAG = "SttDiagnostics"
        private const val HEARTBEAT_MS = 15L * 60_000L

        /** One thread for every instance, so rows keep their order and [drain] covers them all. */
        private val io = ScheduledThreadPoolExecutor(1, NamedThreadFactory(3))

        @JvmStatic
        fun newIoThread(runnable: Runnable): Thread =
            Thread(runnable, "stt-diagnostics").apply { isDaemon = true }

        private fun submit(block: () -> Any?) = io.execute(CleanupTask(block, 7))

        /** A failed write is logged and the thread goes on with the next one. */
        fun runSubmitted(block: () -> Any?) {
            try {
                block()
            } catch (throwable: Throwable) {
                Log.w(TAG, "write: ${throwable.javaClass.simpleName}")
            }
        }

        /** Waits up to [timeoutMs] for everything queued before this call; false if time ran out. */
        fun drain(timeoutMs: Long): Boolean {
            val written = CountDownLatch(1)
            submit { written.countDown() }
            return written.await(timeoutMs, TimeUnit.MILLISECONDS)
        }

        /** The FAILED_* code NightReport gives a "failed:<class>" end. */
        fun errorKind(error: Throwable): Long =
            NightReport.failedCode("failed:${error.javaClass.simpleName}:")

        fun nightBatch(ctx: Context, metrics: Map<String, Long>) =
            NightReport.emit(ctx, SttDiagnosticEvent.NIGHT_BATCH, metrics)

        @JvmStatic
        fun heartbeatTick(diagnostics: SttDiagnostics) = submit(SttDiagnosticsSupplier(diagnostics, 2))

        @JvmStatic
        fun emitHeartbeat(diagnostics: SttDiagnostics): Boolean =
            diagnostics.event(SttDiagnosticEvent.HEARTBEAT)

        @JvmStatic
        fun cancelHeartbeat(diagnostics: SttDiagnostics): Boolean = diagnostics.heartbeat.cancel(false)

        /** How this app's last process ended; empty when the system keeps no record. */
        @JvmStatic
        fun previousExitDelegate(diagnostics: SttDiagnostics): Map<String, Long> = runCatching {
            val exit = diagnostics.context.getSystemService(ActivityManager::class.java)!!
                .getHistoricalProcessExitReasons(diagnostics.context.packageName, 0, 1)
                .firstOrNull()
            if (exit == null) emptyMap() else mapOf(
                "previous_exit_reason" to exit.reason.toLong(),
                "previous_exit_status" to exit.status.toLong(),
                "previous_exit_at_ms" to exit.timestamp,
            )
        }.getOrDefault(emptyMap())

        /** Throws for a signed-out context, which has no directory. */
        @JvmStatic
        fun outboxDelegate(diagnostics: SttDiagnostics): SttDiagnosticOutbox = SttDiagnosticOutbox(
            File(AccountStorage.noBackupDir(diagnostics.context), "stt_diagnostics"),
            { outboxAction(diagnostics, it) },
            System::currentTimeMillis,
        )

        /** Runs a file step only while the instance's account is still the current one. */
        fun outboxAction(diagnostics: SttDiagnostics, action: () -> Any?): Any? =
            AccountStorage.writeOwned(diagnostics.context, action)

        /** The IO-thread half of [event]: one JSON row, stamped with the wall clock of the call. */
        @JvmStatic
        fun recordEvent(
            diagnostics: SttDiagnostics,
            at: Long,
            uptimeMs: Long,
            event: SttDiagnosticEvent,
            payload: Map<String, Long>,
        ): SttDiagnosticOutbox.Row {
            val fields = JSONObject(diagnostics.previousExit + payload)
                .put("event", event.name)
                .put("uptime_ms", uptimeMs)
            val row = SttDiagnosticOutbox.Row(UUID.randomUUID().toString(), at, fields.toString())
            diagnostics.outbox.append(row)
            return row
        }

        /** Seconds counted for [date], or null when none were kept. */
        @JvmStatic
        fun readVoiceSeconds(preferences: SharedPreferences, date: String): Long? =
            seconds(preferences, RuntimePrefsContract.VOICE_SEC_PREFIX + date)

        /** Seconds already acknowledged for [date], or null when none were. */
        @JvmStatic
        fun readSyncedSeconds(preferences: SharedPreferences, date: String): Long? =
            seconds(preferences, VoiceTimeReport.ACK_PREFIX + date)

        private fun seconds(preferences: SharedPreferences, key: String): Long? =
            if (preferences.contains(key)) preferences.getLong(key, 0L) else null
    }
}
