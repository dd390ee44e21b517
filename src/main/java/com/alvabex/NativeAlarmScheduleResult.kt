/*
 * Holds a native alarm scheduling result and flattens it into a map keyed by the same property
 * names.
 */
package com.alvabex

data class NativeAlarmScheduleResult(
    val mode: String,
    val exactScheduled: Boolean,
    val fallbackScheduled: Boolean,
    val inexactScheduled: Boolean
) {
    fun asMap(): Map<String, Any> = mapOf(
        "mode" to mode,
        "exactScheduled" to exactScheduled,
        "fallbackScheduled" to fallbackScheduled,
        "inexactScheduled" to inexactScheduled
    )
}
