/*
 * Tallies voiced-sample votes from the segments that overlap a wall-clock span and decides whether
 * that span should be quarantined. tally picks a considered set of segments and sums their
 * QUARANTINE and KEEP samples. When rows with a short state take part, it also picks a protection
 * reason from an ordered chain of checks. Result.shouldQuarantine combines that reason with the
 * two sums.
 */
package com.alvabex

import java.util.regex.Pattern

object SpeakerTextRouteVote {
    data class Segment(
        val sessionId: Long,
        val startedAtWall: Long,
        val endedAtWall: Long,
        val voicedSampleCount: Int,
        val decision: String,
        val shortState: String? = null,
        val shortReason: String? = null,
        val shortCoverageComplete: Boolean = false
    )

    data class Result(
        val overlappingSessionIds: Set<Long>,
        val hasUndecided: Boolean,
        val quarantineVoicedSamples: Long,
        val keepVoicedSamples: Long,
        val protectionReason: String? = null,
        val shortCoverageComplete: Boolean? = null,
    ) {
        /**
         * Quarantine needs no protection reason and strictly more quarantine samples, so a 500
         * against 500 tie keeps.
         */
        val shouldQuarantine: Boolean
            get() = protectionReason == null && quarantineVoicedSamples > keepVoicedSamples
    }

    fun tally(
        spanLo: Long,
        spanHi: Long,
        segments: Iterable<Segment>
    ): Result {
        val overlaps = segments.filter {
            it.startedAtWall <= spanHi && it.endedAtWall >= spanLo
        }
        // Segments that overlap the span by more than a shared boundary point.
        val strictOverlaps = overlaps.filter {
            maxOf(it.startedAtWall, spanLo) < minOf(it.endedAtWall, spanHi)
        }
        // When spanLo >= spanHi there are no strict overlaps, so the second clause lets short rows
        // that only touch the span still turn protection on.
        val sharedBoundariesRequired = strictOverlaps.any { it.shortState != null } ||
            (spanLo >= spanHi && overlaps.any { it.shortState != null })
        // Without protection, short rows are dropped: for span 100..200, a SELF row at 200..300
        // only touches the span, so the plain rows decide.
        val considered = if (sharedBoundariesRequired) {
            strictOverlaps
        } else {
            overlaps.filter { it.shortState == null }
        }
        val shortRows = considered.filter { it.shortState != null }
        return Result(
            overlappingSessionIds = considered.map { it.sessionId }.toSet(),
            hasUndecided = considered.any { it.decision.isEmpty() },
            quarantineVoicedSamples = considered
                .filter { it.decision == "QUARANTINE" }
                .sumOf { it.voicedSampleCount.toLong() },
            keepVoicedSamples = considered
                .filter { it.decision == "KEEP" }
                .sumOf { it.voicedSampleCount.toLong() },
            protectionReason = when {
                // The first matching check wins, so an invalid window outranks every row-level
                // reason.
                !sharedBoundariesRequired -> null
                spanLo >= spanHi -> "SHORT_ROUTE_INVALID_WINDOW"
                // OTHER rows never give a reason here; the first non-OTHER row's own reason is
                // used only if it passes diagnosticCodeOr.
                shortRows.any { it.shortState != "OTHER" } ->
                    shortRows.first { it.shortState != "OTHER" }
                        .let { row ->
                            diagnosticCodeOr(
                                row.shortReason,
                                when (row.shortState) {
                                    "SELF" ->
                                        "SHORT_SELF_PROTECTED"
                                    "MIXED",
                                    "MIXED_OR_UNCERTAIN" ->
                                        "SHORT_MIXED_OR_UNCERTAIN"
                                    else -> "SHORT_UNVERIFIED"
                                }
                            )
                        }
                shortRows.any { !it.shortCoverageComplete } ->
                    diagnosticCodeOr(
                        shortRows.first { !it.shortCoverageComplete }.shortReason,
                        "SHORT_COVERAGE_INCOMPLETE"
                    )
                considered.any {
                    it.decision == "KEEP"
                } -> "SHORT_CONTEXT_KEEP"
                considered.any { it.decision.isEmpty() } ->
                    "SHORT_CONTEXT_PENDING"
                // Every row here has a nonempty decision other than KEEP, so this catches unknown
                // decisions and QUARANTINE rows without voiced samples.
                considered.any {
                    it.decision != "QUARANTINE" ||
                        it.voicedSampleCount <= 0
                } -> "SHORT_CONTEXT_UNVERIFIED"
                else -> null
            },
            shortCoverageComplete = if (sharedBoundariesRequired) {
                // This is false rather than null when the window is invalid, because no strict
                // overlaps and so no short rows remain.
                shortRows.isNotEmpty() && shortRows.all { it.shortCoverageComplete }
            } else {
                null
            }
        )
    }

    /**
     * Accepts 1 to 120 characters that start with a letter, followed by letters, digits or _ . : -
     * characters; null or anything else gives the fallback.
     */
    private fun diagnosticCodeOr(value: String?, fallback: String): String {
        return value?.takeIf {
            Pattern.compile("[A-Za-z][A-Za-z0-9_.:-]{0,119}").matcher(it).matches()
        } ?: fallback
    }
}
