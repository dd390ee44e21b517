package com.alvabex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage

/**
 * The native report alarms: for each kind a primary alarm (exact when the app may set exact
 * alarms) and an inexact fallback a little later. Whichever fires first hands off and cancels
 * its pair.
 */
object AlvabexBatchAlarmScheduler {
    private const val TAG = "NativeBatchAlarm"
    private const val PREFS = "native_batch_alarm"
    /** The fallback fires 10 minutes after the primary. */
    private const val FALLBACK_DELAY_MS = 10L * 60_000L
    private const val DAY_MS = 86_400_000L

    fun isKnownKind(kind: String?): Boolean =
        kind == AlvabexBatchAlarmContract.KIND_BATCH || kind == AlvabexBatchAlarmContract.KIND_MORNING

    private fun requestCode(kind: String, fallback: Boolean): Int = when {
        kind == AlvabexBatchAlarmContract.KIND_MORNING && fallback -> AlvabexBatchAlarmContract.MORNING_FALLBACK_ALARM_ID
        kind == AlvabexBatchAlarmContract.KIND_MORNING -> AlvabexBatchAlarmContract.MORNING_ALARM_ID
        fallback -> AlvabexBatchAlarmContract.BATCH_FALLBACK_ALARM_ID
        else -> AlvabexBatchAlarmContract.BATCH_ALARM_ID
    }

    // The extras do not take part in PendingIntent matching, so the request code alone tells the
    // four alarms apart.
    private fun pending(context: Context, kind: String, fallback: Boolean, flags: Int, scheduledAt: Long = 0L, mode: String = ""): PendingIntent? =
        PendingIntent.getBroadcast(
            context, requestCode(kind, fallback),
            Intent(context, AlvabexBatchAlarmReceiver::class.java)
                .setAction(AlvabexBatchAlarmContract.ACTION_FIRE)
                .putExtra(AlvabexBatchAlarmContract.EXTRA_KIND, kind)
                .putExtra(AlvabexBatchAlarmContract.EXTRA_SCHEDULED_AT, scheduledAt)
                .putExtra(AlvabexBatchAlarmContract.EXTRA_FALLBACK, fallback)
                .putExtra(AlvabexBatchAlarmContract.EXTRA_ALARM_MODE, mode),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * Sets the primary and fallback alarms of [kind] at [triggerAtMillis]. [scheduledAt] is the
     * time the alarm was first meant for; a retry keeps it, and [scheduleNext] counts whole days
     * from it.
     */
    fun schedule(context: Context, kind: String, triggerAtMillis: Long, scheduledAt: Long): NativeAlarmScheduleResult {
        val am = context.getSystemService(AlarmManager::class.java)!!
        val exact = am.canScheduleExactAlarms()
        val mode = if (exact) "exact" else "inexact"
        val flags = PendingIntent.FLAG_UPDATE_CURRENT
        val primary = pending(context, kind, false, flags, scheduledAt, mode)!!
        if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, primary)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, primary)
        val fallback = pending(context, kind, true, flags, scheduledAt, "inexact_backup")!!
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis + FALLBACK_DELAY_MS, fallback)
        AccountStorage.preferences(context, PREFS).edit().putLong(kind, scheduledAt).commit()
        Log.i(TAG, "scheduled kind=$kind mode=$mode at=$triggerAtMillis scheduledAt=$scheduledAt")
        return NativeAlarmScheduleResult(mode, exactScheduled = exact, fallbackScheduled = true, inexactScheduled = !exact)
    }

    private fun cancel(context: Context, kind: String, fallback: Boolean) {
        val pi = pending(context, kind, fallback, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)!!.cancel(pi)
        pi.cancel()
    }

    /** After a handoff: the alarm that fired ([fallback] or not) cancels the other one. */
    fun cancelPaired(context: Context, kind: String, fallback: Boolean) = cancel(context, kind, !fallback)

    /** The same kind on the first later day, at the time of day it was last scheduled for. */
    fun scheduleNext(context: Context, kind: String) {
        val last = AccountStorage.preferences(context, PREFS).getLong(kind, 0L)
        if (last <= 0L) return
        val now = System.currentTimeMillis()
        val days = if (last > now) 1L else (now - last) / DAY_MS + 1
        val next = last + days * DAY_MS
        schedule(context, kind, next, next)
    }

    fun cancelAll(context: Context) {
        for (kind in listOf(AlvabexBatchAlarmContract.KIND_BATCH, AlvabexBatchAlarmContract.KIND_MORNING)) {
            cancel(context, kind, false)
            cancel(context, kind, true)
        }
    }
}
