/*
 * Lets Dart code schedule a native alarm of a known kind at an absolute epoch-millisecond time
 * over a Flutter method channel. The constructor registers the object as the channel's handler, so
 * creating it is enough to start receiving calls. Each call is checked, passed to
 * AlvabexBatchAlarmScheduler.schedule, and answered with the result's map or an error code.
 */
package com.alvabex

import android.content.Context
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AlvabexBatchAlarmBridge(
    context: Context,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    /**
     * Keeps the application context, so the handler never holds on to the caller's context.
     */
    private val appContext = context.applicationContext
    private val channel = MethodChannel(messenger, AlvabexBatchAlarmContract.CHANNEL)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != AlvabexBatchAlarmContract.METHOD_SCHEDULE) {
            result.notImplemented()
            return
        }
        val kind = call.argument<String>("kind")
        // Dart may send the time as an Int or a Long, so it is read as Number and widened.
        val atMillis = call.argument<Number>("atMillis")?.toLong()
        // A kind rejected by isKnownKind, a missing time, or a time of zero or less is refused;
        // for example, atMillis 0 returns BAD_ARGUMENT.
        if (!AlvabexBatchAlarmScheduler.isKnownKind(kind) || atMillis == null || atMillis <= 0L) {
            result.error("BAD_ARGUMENT", "kind/atMillis is invalid", null)
            return
        }
        try {
            // A fresh request uses the trigger time as scheduledAt as well; the receiver's retry
            // path passes an earlier scheduledAt instead.
            val scheduled = AlvabexBatchAlarmScheduler.schedule(
                context = appContext,
                kind = kind!!,
                triggerAtMillis = atMillis,
                scheduledAt = atMillis,
            )
            // Only the batch kind also calls NightCatchUp.scheduleAlarms; a morning request skips
            // it.
            if (kind == AlvabexBatchAlarmContract.KIND_BATCH) {
                NightCatchUp.scheduleAlarms(appContext)
            }
            result.success(scheduled.asMap())
        } catch (error: Exception) {
            Log.e("NativeBatchAlarm", "schedule bridge failed kind=$kind at=$atMillis", error)
            result.error("SCHEDULE_FAILED", error.message, null)
        }
    }
}
