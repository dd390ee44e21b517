package com.alvabex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.util.Calendar

/**
 * Runs a missed night at any hour: Flutter (push, login), the pipe's tick, the app's open, the
 * evening alarm and the charging work ask for it. It starts the night service with the trigger
 * "catch_up_<kind>", or hands the request to the live pipe while that captures.
 */
object NightCatchUp {
    private const val TAG = "NightCatchUp"
    private const val EVENING_HOUR = 21
    private const val EVENING_ID = 6621

    fun request(context: Context, kind: String) {
        val ctx = AccountStorage.bind(context)
        if (AccountStorage.owner(ctx).id == null) return
        if (!VoiceDaySpeechStore.enabled(ctx) || VoiceNightBatch.isRunning()) return
        // Only a day the planner would take now is worth a start; the service plans again.
        val (day, decision) = VoiceNightBatch.plan(ctx, anyHour = true)
        if (day == null) {
            Log.i(TAG, "$kind: $decision")
            return
        }
        val trigger = "catch_up_$kind"
        if (VoicePipeSttService.isRunning() && !VoiceDaySpeechStore.liveSttOff(ctx)) {
            ctx.startService(
                AccountStorage.tagIntent(ctx, Intent(ctx, VoicePipeSttService::class.java))
                    .setAction("pipe_stt_night_batch")
                    .putExtra("trigger", trigger)
            )
        } else {
            NightBatchService.start(ctx, trigger)
        }
    }

    private fun evening(context: Context, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context, EVENING_ID,
            AccountStorage.tagIntent(context, Intent(context, NightCatchUpReceiver::class.java))
                .putExtra(NightCatchUpReceiver.EXTRA_KIND, "evening"),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    /** The evening alarm: today at 21:00, or tomorrow once that has passed. */
    fun scheduleAlarms(context: Context) {
        val now = System.currentTimeMillis()
        val at = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, EVENING_HOUR)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= now) add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis
        context.getSystemService(AlarmManager::class.java)!!
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, evening(context, PendingIntent.FLAG_UPDATE_CURRENT)!!)
    }

    fun cancelAlarms(context: Context) {
        val pi = evening(context, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)!!.cancel(pi)
        pi.cancel()
    }
}
