/*
 * Computes the delay before the next probe of a mode. A probe failure doubles the delay up to
 * maxProbeDelayMs. failWindowLimit failures of either kind within failWindowMs jump the delay
 * straight to the maximum. A success restores the initial delay and clears the history. Nothing
 * here is synchronized.
 */
package com.alvabex

class SttModeFallbackPolicy(
    private val initialProbeDelayMs: Long,
    private val maxProbeDelayMs: Long,
    private val failWindowMs: Long = 3_600_000L,
    private val failWindowLimit: Int = 3
) {
    private val failTimes = ArrayDeque<Long>()
    var nextProbeDelayMs: Long = initialProbeDelayMs
        private set

    // Keeps at most the 8 most recent failure times.
    private fun recordFail(nowMs: Long) {
        failTimes.addLast(nowMs)
        while (failTimes.size > 8) failTimes.removeFirst()
    }

    /**
     * Only failures at most failWindowMs old are counted, and at most 8 are ever retained.
     */
    private fun windowedFails(nowMs: Long): Int =
        failTimes.count { nowMs - it <= failWindowMs }

    fun onAutoFallback(nowMs: Long) {
        recordFail(nowMs)
        if (windowedFails(nowMs) >= failWindowLimit) {
            nextProbeDelayMs = maxProbeDelayMs
        }
    }

    fun onProbeFail(nowMs: Long) {
        recordFail(nowMs)
        // With a 10 s initial delay, successive probe failures give 20 s, 40 s and so on, until
        // the cap is reached.
        nextProbeDelayMs = minOf(nextProbeDelayMs * 2, maxProbeDelayMs)
        if (windowedFails(nowMs) >= failWindowLimit) {
            nextProbeDelayMs = maxProbeDelayMs
        }
    }

    fun onProbeSuccess() {
        nextProbeDelayMs = initialProbeDelayMs
        failTimes.clear()
    }
}
