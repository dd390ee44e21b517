/*
 * Queues a one-time worker that runs only while the phone charges and asks NightCatchUp for the
 * "charging" kind; enqueueIfNeeded checks the speech store first, and the unique work name keeps
 * one request pending.
 */
package com.alvabex

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alvabex.collectioncontrol.AccountStorage
import java.io.FileFilter

/** Runs a missed night (trigger catch_up_charging) once the phone is charging. */
class NightChargingWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Success is returned whatever the request decided, so WorkManager never retries;
        // NightCatchUp checks again whether a night is due.
        NightCatchUp.request(applicationContext, "charging")
        return Result.success()
    }

    companion object {
        private const val NAME = "alvabex-night-charging"

        /** Queued (kept if already queued) while a stored day before today is not done. */
        @Suppress("UNCHECKED_CAST")
        fun enqueueIfNeeded(context: Context) {
            val ctx = AccountStorage.bind(context)
            if (!VoiceDaySpeechStore.enabled(ctx)) return
            val today = VoiceDaySpeechStore.day(System.currentTimeMillis())
            val days = VoiceDaySpeechStore.root(ctx)
                .listFiles(FileNameFilter(today, 1)).orEmpty().map { it.name }
            // When the predicate holds for every listed name, or nothing is listed, no work is
            // queued.
            if (days.all(ContextStringFunction(ctx, 0) as (String) -> Boolean)) return
            val request = OneTimeWorkRequestBuilder<NightChargingWork>()
                .setConstraints(Constraints.Builder().setRequiresCharging(true).build())
                .build()
            // With KEEP, a request already queued stays and this one is dropped, so repeated calls
            // never stack workers.
            WorkManager.getInstance(ctx).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }

        @JvmStatic
        fun isDayDone(context: Context, day: String): Boolean = VoiceNightBatch.done(context, day)
    }
}
