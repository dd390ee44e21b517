package com.alvabex

import android.content.Context

// Declaration only until issue 9 (the night pass and its scheduling) lands.
object AlvabexBatchAlarmScheduler {
    fun isKnownKind(kind: String?): Boolean = throw NotImplementedError("issue 9: AlvabexBatchAlarmScheduler")
    fun schedule(context: Context, kind: String, triggerAtMillis: Long, scheduledAt: Long): NativeAlarmScheduleResult =
        throw NotImplementedError("issue 9: AlvabexBatchAlarmScheduler")
    fun cancelPaired(context: Context, kind: String, fallback: Boolean): Unit =
        throw NotImplementedError("issue 9: AlvabexBatchAlarmScheduler")
    fun scheduleNext(context: Context, kind: String): Unit = throw NotImplementedError("issue 9: AlvabexBatchAlarmScheduler")
    fun cancelAll(context: Context): Unit = throw NotImplementedError("issue 9: AlvabexBatchAlarmScheduler")
}
