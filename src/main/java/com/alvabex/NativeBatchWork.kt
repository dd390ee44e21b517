package com.alvabex

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import dev.fluttercommunity.workmanager.BackgroundWorker
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import taskinput.TaskInput

/**
 * Enqueues the Flutter workmanager BackgroundWorker from native triggers.
 *
 * The work is UNIQUE per derived day with KEEP, so while one run for a day is
 * pending, further alarms for that day enqueue nothing new.
 */
object NativeBatchWork {
    /**
     * Any kind other than "batch" maps to "morning", the same split as the task name in enqueue().
     */
    private fun uniqueName(kind: String): String {
        // Derived from the current date in Asia/Seoul, not a stored day.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // The Seoul date decides the day key whatever the device zone is. Locale.US keeps the
            // digits ASCII.
            timeZone = java.util.TimeZone.getTimeZone("Asia/Seoul")
        }.format(java.util.Date())
        val stamp = when (kind) {
            "batch" -> "batch"
            else -> "morning"
        }
        // For example, a "batch" alarm gives "alvabex-report-batch-" followed by the yyyy-MM-dd
        // day.
        return "alvabex-report-$stamp-$day"
    }

    fun enqueue(
        context: Context,
        kind: String,
        scheduledAt: Long,
        alarmMode: String,
        alarmReceivedAt: Long
    ): Operation {
        // handoffDelayMs is measured from this value. For example, received at 1000 and enqueued
        // at 1250 logs 250.
        val enqueuedAt = System.currentTimeMillis()
        Log.i(
            "NativeBatchAlarm",
            "enqueue kind=$kind mode=$alarmMode receivedAt=$alarmReceivedAt enqueuedAt=$enqueuedAt handoffDelayMs=${enqueuedAt - alarmReceivedAt}"
        )
        // Two alarms of different kinds on one day get separate unique names, so neither blocks
        // the other.
        val taskName = if (kind == "batch") "alvabex.report.scheduled_batch" else "alvabex.report.morning_recovery"
        // enqueued_at and work_enqueued_at carry the same value.
        val request = OneTimeWorkRequestBuilder<BackgroundWorker>()
            .setInputData(
                TaskInput.build(
                    taskName,
                    mapOf(
                        "trigger" to "native_alarm",
                        "enqueued_at" to enqueuedAt,
                        "alarm_received_at" to alarmReceivedAt,
                        "work_enqueued_at" to enqueuedAt,
                        "scheduled_at" to scheduledAt,
                        "alarm_mode" to alarmMode
                    ),
                    null,
                    uniqueName(kind)
                )
            )
            // WorkManager owns the retry backoff.
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("alvabex-native-report-alarm")
            .build()
        // KEEP: an in-flight day work is never replaced.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName(kind),
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * A day-windowed reconcile run, unique per day with KEEP like the batch alarm.
     */
    fun enqueueReconcile(context: Context, trigger: String, day: String): Operation {
        // Unlike enqueue(), the day comes from the caller rather than from the clock.
        val uniqueName = "alvabex-report-night-$day"
        Log.i("NativeBatchAlarm", "enqueue reconcile trigger=$trigger day=$day")
        // No backoff criteria are set here, so WorkManager's default retry backoff applies.
        val request = OneTimeWorkRequestBuilder<BackgroundWorker>()
            .setInputData(
                TaskInput.build(
                    "alvabex.report.reconcile_v1",
                    mapOf(
                        "trigger" to trigger,
                        "day" to day
                    ),
                    null,
                    uniqueName
                )
            )
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .addTag("alvabex-night-report")
            .build()
        // The expedited request runs as regular work when the expedited quota is used up.
        return WorkManager.getInstance(context).enqueueUniqueWork(
            uniqueName,
            ExistingWorkPolicy.KEEP,
            request
        )
    }
}
