package com.alvabex

object SpeakerTextRoutingPolicy {
    /**
     * Undecided verification held this long, in elapsed ms, is kept rather than left waiting.
     */
    const val HOLD_TIMEOUT_MS = 40_000L

    data class MediaSegment(
        val startedAtWall: Long,
        val scored: Boolean,
    )

    data class Result(
        val decision: String,
        val reason: String,
        val useSpeakerEvidence: Boolean,
    )

    // Checks whether the segment starting nearest to the arrival time is scored and
    // falls inside the media window (with a 1s lead tolerance before media-on).
    fun mediaOverlap(
        arrivalWall: Long,
        segments: List<MediaSegment>,
        mediaOnWall: Long,
        mediaOffWall: Long,
    ): Boolean {
        /**
         * Ties keep the first segment in list order, and an empty list means no overlap.
         */
        val nearest = segments.minByOrNull { kotlin.math.abs(it.startedAtWall - arrivalWall) } ?: return false
        /**
         * Non-positive media bounds mean no window; with mediaOnWall 10_000, a start at 9_000
         * passes but 8_999 fails.
         */
        return nearest.scored &&
            mediaOnWall > 0L &&
            mediaOffWall > 0L &&
            nearest.startedAtWall >= mediaOnWall - 1_000L &&
            nearest.startedAtWall <= mediaOffWall
    }

    fun decide(
        enqueuedElapsedMs: Long,
        nowElapsedMs: Long,
        forceFlush: Boolean,
        hasUndecided: Boolean,
        hasScoredSegment: Boolean,
        quarantineWins: Boolean,
        mediaOverlap: Boolean,
        protectionReason: String? = null,
    ): Result {
        // A clock reading before the enqueue time counts as zero elapsed, so it never triggers the
        // timeout.
        val elapsed = if (nowElapsedMs >= enqueuedElapsedMs) nowElapsedMs - enqueuedElapsedMs else 0L
        val timeout = elapsed >= HOLD_TIMEOUT_MS
        // Undecided verification is settled first, so force flush wins over timeout in the reason
        // given.
        if (hasUndecided && forceFlush) {
            return Result("KEEP", "STOP_UNCERTAIN", false)
        }
        if (hasUndecided && timeout) {
            return Result("KEEP", "VERIFICATION_TIMEOUT", false)
        }
        if (hasUndecided) return Result("WAIT", "PENDING_VERIFICATION", false)
        // Without a scored segment the text is kept without speaker evidence.
        if (!hasScoredSegment) return Result("KEEP", "TEXT_AUDIO_UNMATCHED", false)
        return when {
            // A protection reason blocks the vote-based quarantine but not the media-leak one.
            quarantineWins && protectionReason == null ->
                Result("QUARANTINE", "SEGMENT_VOTE", true)
            mediaOverlap -> Result("QUARANTINE", "MEDIA_LEAK", true)
            protectionReason != null -> Result("KEEP", protectionReason, false)
            else -> Result("KEEP", "SEGMENT_VOTE", true)
        }
    }
}
