/*
 * Handles the fired alarm broadcast. It checks the action and kind, logs how late the alarm
 * arrived, cancels all wakeups when signed out, and otherwise starts night batch work. It then
 * passes the rest to a one-thread executor, kept alive by goAsync and a partial wake lock of at
 * most 30 seconds. That thread enqueues native work and waits up to 15 seconds for it. Then it
 * cancels the paired alarm and schedules the next one. If any step throws, it reschedules the same
 * kind 15 minutes later. A finally block reports the delay, releases the lock, finishes the
 * broadcast and stops the thread.
 */
package com.alvabex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AlvabexBatchAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AlvabexBatchAlarmContract.ACTION_FIRE) return
        val receivedAt = System.currentTimeMillis()
        val kind = intent.getStringExtra(AlvabexBatchAlarmContract.EXTRA_KIND)
        if (!AlvabexBatchAlarmScheduler.isKnownKind(kind)) return
        // If scheduled_at is missing it defaults to now, so the logged delay is about zero.
        val scheduledAt = intent.getLongExtra(AlvabexBatchAlarmContract.EXTRA_SCHEDULED_AT, System.currentTimeMillis())
        val fallback = intent.getBooleanExtra(AlvabexBatchAlarmContract.EXTRA_FALLBACK, false)
        // An explicit mode extra wins; otherwise a fallback alarm is labelled "inexact_backup" and
        // any other alarm "unknown".
        val mode = intent.getStringExtra(AlvabexBatchAlarmContract.EXTRA_ALARM_MODE)
            ?: if (fallback) "inexact_backup" else "unknown"
        Log.i(
            "NativeBatchAlarm",
            "received kind=$kind mode=$mode scheduledAt=$scheduledAt " +
                "receivedAt=$receivedAt alarmDelayMs=${receivedAt - scheduledAt}",
        )
        // A signed-out user gets every wakeup cancelled, and the method returns before goAsync, so
        // no work is queued.
        if (!AccountWakeups.signedIn(context)) {
            AccountWakeups.cancelAll(context)
            return
        }
        NightCatchUp.scheduleAlarms(context)
        VoiceDaySpeechStore.expireOld(context)
        // 파이프 STT 서비스가 돌지 않을 때만 야간 배치 서비스를 직접 시작한다.
        if (!VoicePipeSttService.isRunning()) {
            // The morning kind maps to "alarm_0330" and every other kind to "alarm_0005"; the same
            // choice is made again below when forwarding to the running service.
            NightBatchService.start(
                context,
                if (kind == AlvabexBatchAlarmContract.KIND_MORNING) "alarm_0330" else "alarm_0005",
            )
        }
        // goAsync must be called inside onReceive; the finally block calls finish on every path.
        val pendingResult = goAsync()
        val worker = Executors.newSingleThreadExecutor()
        val wakeLock = context.getSystemService(Context.POWER_SERVICE).let { it as PowerManager }
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alvabex:report-alarm-handoff")
        // Not reference counted, so one release frees the lock; the 30-second timeout bounds how
        // long it is held.
        wakeLock.setReferenceCounted(false)
        wakeLock.acquire(30_000L)
        worker.execute {
            try {
                try {
                    val operation = NativeBatchWork.enqueue(
                        context = context,
                        kind = kind!!,
                        scheduledAt = scheduledAt,
                        alarmMode = mode,
                        alarmReceivedAt = receivedAt,
                    )
                    // Blocks for at most 15 seconds; a timeout or a failed future throws into the
                    // catch below and triggers the retry.
                    operation.result.get(15, TimeUnit.SECONDS)
                    // The paired alarm is cancelled and the next one scheduled only after the
                    // enqueue has succeeded.
                    AlvabexBatchAlarmScheduler.cancelPaired(context, kind, fallback)
                    AlvabexBatchAlarmScheduler.scheduleNext(context, kind)
                    // 파이프 STT 서비스가 실행 중이면 야간 배치 요청을 그 서비스에 전달한다.
                    if (VoicePipeSttService.isRunning()) {
                        try {
                            context.startService(
                                Intent(context, VoicePipeSttService::class.java).apply {
                                    AccountStorage.tagIntent(context, this)
                                    action = "pipe_stt_night_batch"
                                    putExtra(
                                        "trigger",
                                        if (kind == "morning") "alarm_0330" else "alarm_0005",
                                    )
                                },
                            )
                        } catch (error: Exception) {
                            Log.w("NativeBatchAlarm", "night batch request failed", error)
                        }
                    }
                    Log.i(
                        "NativeBatchAlarm",
                        "handoff ok kind=$kind mode=$mode scheduledAt=$scheduledAt",
                    )
                } catch (error: Exception) {
                    Log.e("NativeBatchAlarm", "handoff failed kind=$kind mode=$mode", error)
                    try {
                        // The retry fires 15 × 60 × 1000 = 900,000 ms from now but keeps the
                        // original scheduledAt, so the next reported delay includes the whole
                        // lateness.
                        AlvabexBatchAlarmScheduler.schedule(
                            context = context,
                            kind = kind!!,
                            triggerAtMillis = System.currentTimeMillis() + 15 * 60 * 1000L,
                            scheduledAt = scheduledAt,
                        )
                    } catch (retryError: Exception) {
                        Log.e("NativeBatchAlarm", "handoff retry schedule failed", retryError)
                    }
                }
            } finally {
                // runCatching keeps a reporting failure from skipping the release, finish and
                // shutdown below.
                runCatching {
                    // 알람 수신 지연(receivedAt - scheduledAt)을 함께 보고
                    NightReport.alarmFired(context, kind!!, mode, receivedAt - scheduledAt)
                }
                // The isHeld check skips the release once the 30-second timeout has already
                // dropped the lock.
                if (wakeLock.isHeld) wakeLock.release()
                pendingResult.finish()
                // A new executor is made for each broadcast; shutting it down lets its single
                // thread end after this task.
                worker.shutdown()
            }
        }
    }
}
