/*
 * Counts consecutive silent chunks inside an active segment and reports when the count reaches the
 * limit for the current detector, which is the Silero limit when available and the fallback limit
 * otherwise.
 */
package com.alvabex

internal class SpeakerSegmentHangover(
    private val sileroSilenceChunks: Int,
    private val fallbackSilenceChunks: Int
) {
    private var silenceChunks = 0

    init {
        require(sileroSilenceChunks > 0 && fallbackSilenceChunks > 0)
    }

    fun reset() {
        silenceChunks = 0
    }

    fun update(voiced: Boolean, segmentActive: Boolean, sileroAvailable: Boolean): Boolean {
        // Voice, or no active segment, restarts the count, so only an unbroken silent run ends a
        // segment; with a limit of 3, the third silent chunk returns true.
        if (voiced || !segmentActive) {
            silenceChunks = 0
            return false
        }

        silenceChunks += 1
        val limit = if (sileroAvailable) sileroSilenceChunks else fallbackSilenceChunks
        return silenceChunks >= limit
    }
}
