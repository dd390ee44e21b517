/*
 * Holds the shared strings and ids that link the bridge, the scheduler and the receiver. The
 * broadcast action, the extra keys and the kind values must match on both the sending and the
 * receiving side.
 */
package com.alvabex

object AlvabexBatchAlarmContract {
    const val ACTION_FIRE = "com.alvabex.action.NATIVE_REPORT_ALARM"
    const val CHANNEL = "com.alvabex/native_batch_alarm"
    const val METHOD_SCHEDULE = "schedule"

    /**
     * Four distinct ids, a primary and a fallback for each kind.
     */
    const val BATCH_ALARM_ID = 20_260_529
    const val BATCH_FALLBACK_ALARM_ID = 20_260_827
    const val MORNING_ALARM_ID = 20_260_825
    const val MORNING_FALLBACK_ALARM_ID = 20_260_826

    const val BATCH_TASK = "alvabex.report.scheduled_batch"
    const val MORNING_TASK = "alvabex.report.morning_recovery"
    const val RECONCILE_TASK = "alvabex.report.reconcile_v1"

    const val EXTRA_ALARM_MODE = "alarm_mode"
    const val EXTRA_FALLBACK = "fallback"
    const val EXTRA_KIND = "kind"
    const val EXTRA_SCHEDULED_AT = "scheduled_at"

    /**
     * The receiver compares kind against KIND_MORNING to pick its trigger label, so every other
     * kind gets the batch label.
     */
    const val KIND_BATCH = "batch"
    const val KIND_MORNING = "morning"
}
