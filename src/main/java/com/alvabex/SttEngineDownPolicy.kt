/*
 * Tracks a streak of retries that produced no text and reports when the streak has lasted long
 * enough to treat the engine as down: one hour normally, ten minutes after rearm. onText and reset
 * end the streak and clear rearm, while rearm ends it but shortens the next limit. All members are
 * synchronized.
 */
package com.alvabex

class SttEngineDownPolicy(
    private val silentLimitMs: Long = 3_600_000L,
    private val rearmedLimitMs: Long = 600_000L,
    private val probeStrikeMin: Int = 2
) {
    private var streakStartMs = -1L
    private var strikes = 0
    private var rearmed = false

    @Synchronized
    fun onNoTextRetry(nowMs: Long): Boolean {
        // With default limits, a first retry at 0 followed by another at 3 600 000 returns true.
        if (streakStartMs < 0) streakStartMs = nowMs
        strikes++
        val limit = if (rearmed) rearmedLimitMs else silentLimitMs
        return nowMs - streakStartMs >= limit
    }

    @Synchronized
    fun onProbeUnanswered(): Boolean =
        streakStartMs >= 0 && strikes >= probeStrikeMin

    @Synchronized
    fun onText() {
        streakStartMs = -1L
        strikes = 0
        rearmed = false
    }

    @Synchronized
    fun rearm() {
        streakStartMs = -1L
        strikes = 0
        rearmed = true
    }

    @Synchronized
    fun reset() = onText()

    @get:Synchronized
    val streakActive: Boolean get() = streakStartMs >= 0

    @Synchronized
    fun streakMs(nowMs: Long): Long =
        if (streakStartMs >= 0) nowMs - streakStartMs else 0L

    @get:Synchronized
    val strikeCount: Int get() = strikes
}
