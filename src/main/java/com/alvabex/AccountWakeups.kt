/*
 * Treats an account as signed in when its handle has a non-null id. It cancels the app's batch
 * alarms, catch-up alarms, two fixed alarm ids and all WorkManager work.
 */
package com.alvabex

import android.content.Context
import android.util.Log
import androidx.work.WorkManager
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage
import dev.fluttercommunity.plus.androidalarmmanager.AlarmService

/** Cancels every fixed, package-scoped wake-up owned by this app. */
object AccountWakeups {
    private const val TAG = "AccountWakeups"
    val DART_ALARM_IDS = intArrayOf(20_260_811, 20_260_823)

    fun signedIn(handle: AccountHandle): Boolean = handle.id != null

    fun signedIn(context: Context): Boolean = signedIn(AccountStorage.current(context))

    /**
     * Each cancellation runs in its own runCatching, so a failure is only logged and the remaining
     * steps still run; the final log line is written either way.
     */
    fun cancelAll(context: Context) {
        runCatching { AlvabexBatchAlarmScheduler.cancelAll(context) }
            .onFailure { Log.w(TAG, "batch alarms: $it") }
        runCatching { NightCatchUp.cancelAlarms(context) }
            .onFailure { Log.w(TAG, "catch-up alarms: $it") }
        DART_ALARM_IDS.forEach { alarmId ->
            runCatching { AlarmService.cancel(context, alarmId) }
                .onFailure { Log.w(TAG, "dart alarm $alarmId: $it") }
        }
        runCatching {
            WorkManager.getInstance(context).cancelAllWork()
        }.onFailure { Log.w(TAG, "work: $it") }
        Log.i(TAG, "all wake-ups cancelled")
    }
}
