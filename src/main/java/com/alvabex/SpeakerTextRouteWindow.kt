package com.alvabex

/** Arrival-window derivation. The session open, the previous final, the earliest partial and
 * this arrival bound the derived span. */
object SpeakerTextRouteWindow {
    const val PARTIAL_PREROLL_MS = 2_000L
    const val FINAL_ONLY_MAX_LOOKBACK_MS = 40_000L

    fun lowerBound(
        sessionOpenWall: Long,
        previousFinalWall: Long,
        firstPartialWall: Long,
        arrivalWall: Long,
    ): Long {
        val arrival = arrivalWall.coerceAtLeast(0L)
        val boundedByPreviousFinal = maxOf(0L, sessionOpenWall, previousFinalWall)
            .coerceAtMost(arrival)
        // Example: arrival 50_000, previous final 20_000 and partial 30_000 give 28_000. With no
        // partial the result is 20_000.
        val floor = if (firstPartialWall in 1..arrival) {
            (firstPartialWall - PARTIAL_PREROLL_MS).coerceAtLeast(0L)
        } else {
            (arrival - FINAL_ONLY_MAX_LOOKBACK_MS).coerceAtLeast(0L)
        }
        return maxOf(floor, boundedByPreviousFinal).coerceAtMost(arrival)
    }
}
