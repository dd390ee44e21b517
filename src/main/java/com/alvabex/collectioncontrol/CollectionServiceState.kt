/*
 * Records process-wide whether collection last reported healthy and when, using uptime
 * milliseconds, which do not advance during deep sleep.
 */
package com.alvabex.collectioncontrol

import android.os.SystemClock

object CollectionServiceState {
    @Volatile private var alive = false
    @Volatile private var lastStampUptimeMs = 0L

    fun stamp(healthy: Boolean) {
        alive = healthy
        if (healthy) lastStampUptimeMs = SystemClock.uptimeMillis()
    }

    fun clear() {
        alive = false
        lastStampUptimeMs = 0L
    }

    /**
     * A zero stamp means never stamped or cleared, which yields alive false and an age of -1.
     */
    fun snapshot(): Map<String, Any?> {
        val stampedAt = lastStampUptimeMs
        return mapOf(
            "alive" to (alive && stampedAt > 0L),
            "awakeSinceStampMs" to if (stampedAt > 0L) SystemClock.uptimeMillis() - stampedAt else -1L,
        )
    }
}
