package com.alvabex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Dev: starts the night service from an alarm, as the report alarm does at night, to try the
 * foreground start from the background. The trigger "test_alarm" is not reported.
 */
class NightServiceTestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NightBatchService.start(context, "test_alarm", intent.getStringExtra(EXTRA_DATE)?.takeIf { it.isNotEmpty() })
    }

    companion object {
        private const val EXTRA_DATE = "date"
        private const val ID = 6622

        /** An alarm in [secs] seconds, exact when the app may set exact alarms; an empty [date] lets the planner choose. */
        fun schedule(context: Context, date: String, secs: Int) {
            val am = context.getSystemService(AlarmManager::class.java)!!
            val pi = PendingIntent.getBroadcast(
                context, ID,
                Intent(context, NightServiceTestReceiver::class.java).putExtra(EXTRA_DATE, date),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val at = System.currentTimeMillis() + secs * 1000L
            if (am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
