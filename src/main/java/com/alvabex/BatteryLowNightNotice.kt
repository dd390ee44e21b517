package com.alvabex

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.alvabex.collectioncontrol.AccountStorage

import java.util.Calendar

/**
 * Morning notice for a night batch that was skipped because the battery was low.
 *
 * onSkipped records the skipped day and schedules an alarm for 08:00; onAlarm
 * then posts the notice once for that day, unless the night batch for it has
 * been completed in the meantime.
 */
object BatteryLowNightNotice {

    private const val PREFS = "battery_low_night"
    private const val KEY_DAY = "day"
    private const val KEY_SHOWN = "shown"
    private const val CHANNEL = "night_batch_alert"
    private const val OLD_CHANNEL = "night_batch_notice"
    private const val ID = 6632
    private const val MORNING_HOUR = 8
    private const val TAG = "BatteryLowNight"

    /**
     * Same request code and receiver every time, so a second onSkipped before 08:00 replaces the
     * pending alarm instead of adding another.
     */
    private fun pending(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, ID,
            Intent(context, BatteryLowNightNoticeReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun onSkipped(context: Context, day: String) {
        // Keep the night charging work queued so the next batch can still run.
        NightChargingWork.enqueueIfNeeded(context)

        try {
            val bound = AccountStorage.bind(context)
            val prefs = AccountStorage.preferences(bound, PREFS)
            // Remember the skipped day; onAlarm reads it back.
            synchronized(AccountStorage) {
                // The day is written only after assertCurrent for the bound owner, under the same
                // lock that onAlarm's write uses.
                AccountStorage.assertCurrent(bound, AccountStorage.owner(bound))
                prefs.edit().putString(KEY_DAY, day).commit()
            }

            // Today's 08:00; nothing is scheduled once that time has passed.
            val morning = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, MORNING_HOUR)
                set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // Example: skipped at 02:30, the alarm is set for 08:00 the same day. Skipped at
            // 09:00, 08:00 has passed and no notice follows.
            if (morning > System.currentTimeMillis()) {
                val am = context.getSystemService(AlarmManager::class.java)!!
                // setAndAllowWhileIdle can fire during Doze, but the delivery time is not exact.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, morning, pending(context))
            }
        } catch (e: Exception) {
            Log.w(TAG, "schedule failed: $e")
        }
    }

    /**
     * The 08:00 notice. Stays silent if it was already shown for that day or if
     * that night's batch is done by now.
     */
    fun onAlarm(context: Context) {
        try {
            val bound = AccountStorage.bind(context)
            val prefs = AccountStorage.preferences(bound, PREFS)
            val day = prefs.getString(KEY_DAY, null) ?: return
            // KEY_SHOWN equal to the stored day means this day's notice was already posted. A
            // later skipped day differs, so it posts again.
            if (prefs.getString(KEY_SHOWN, null) == day) return
            if (VoiceNightBatch.done(bound, day)) return
            // The day is marked shown before posting. If posting then throws, that day's notice is
            // not retried.
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(bound, AccountStorage.owner(bound))
                prefs.edit().putString(KEY_SHOWN, day).commit()
            }

            val nm = context.getSystemService(NotificationManager::class.java)!!
            // Replace the old channel with the high-importance one.
            nm.deleteNotificationChannel(OLD_CHANNEL)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "밤 정리 알림", NotificationManager.IMPORTANCE_HIGH))

            // Can be null; the notice then has no tap action and is only dismissed.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            val content = launch?.let {
                // Shares ID with the alarm intent, but an activity PendingIntent never matches a
                // broadcast one, so they don't replace each other.
                PendingIntent.getActivity(
                    context, ID, it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("어젯밤 정리를 못 했어요")
                .setContentText("배터리가 부족해 어제 말을 정리하지 못했어요 · 충전해 두면 오늘 안에 이어서 해요")
                .setStyle(NotificationCompat.BigTextStyle().bigText(
                    "배터리가 부족해 어제 말을 정리하지 못했어요.\n" +
                    "충전해 두면 오늘 안에 이어서 정리해 리포트를 보여드려요."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(content)
                .build()
            // Reusing ID replaces an earlier notice rather than stacking a second one.
            nm.notify(ID, notification)
        } catch (e: Exception) {
            Log.w(TAG, "post failed: $e")
        }
    }
}
