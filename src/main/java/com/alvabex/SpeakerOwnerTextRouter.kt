/*
 * Routes each transcript word to OWNER, EXCLUDED or REVIEW by intersecting its time range with
 * speaker spans, which must be sorted and disjoint. The overlapping spans yield a combined overlap
 * state and, when they agree, one identity. Overlap state decides the destination first and
 * identity second, and the reason string follows the same priority.
 */
package com.alvabex

/** Routing only. Word text is returned unchanged; speaker evidence never rewrites or creates text. */
object SpeakerOwnerTextRouter {
    enum class Destination { OWNER, EXCLUDED, REVIEW }

    data class Word(val id: String, val text: String, val start: Long?, val end: Long?)

    data class Routed(
        val word: Word,
        val destination: Destination,
        val reason: String,
        val overlap: SpeakerOwnerAnalysis.Overlap,
        val evidence: List<SpeakerOwnerAnalysis.Span>,
    )

    fun route(words: List<Word>, spans: List<SpeakerOwnerAnalysis.Span>): List<Routed> {
        /**
         * Word ids must be unique and non-blank; a duplicate or blank id throws before any word is
         * routed.
         */
        require(words.map { it.id }.distinct().size == words.size && words.none { it.id.isBlank() })
        val sortedSpeakers = spans.sortedBy { it.start }
        sortedSpeakers.forEach { require(it.start >= 0 && it.end > it.start) }
        /**
         * Spans may touch but not intersect, so summing the per-span intersections below never
         * counts a millisecond twice.
         */
        sortedSpeakers.zipWithNext().forEach { (first, second) -> require(first.end <= second.start) }
        return words.map { word ->
            val s = word.start; val e = word.end
            // Missing times, or times with zero or negative length, skip span matching entirely.
            if (s == null || e == null || s < 0 || e <= s) {
                return@map Routed(word, Destination.REVIEW, "word_time_unavailable", SpeakerOwnerAnalysis.Overlap.NOT_EVALUATED, emptyList())
            }
            val overlapping = sortedSpeakers.filter { it.start < e && s < it.end }
            // Example: a word at 100..200 with spans 0..150 and 150..300 gives 50 + 50 = 100,
            // which is full coverage.
            val covered = overlapping.sumOf { minOf(e, it.end) - maxOf(s, it.start) }
            val overlap = when {
                overlapping.any { it.overlap == SpeakerOwnerAnalysis.Overlap.DETECTED } -> SpeakerOwnerAnalysis.Overlap.DETECTED
                // Full coverage is required before NOT_DETECTED can hold, so any gap leaves the
                // word unevaluated.
                covered >= e - s && overlapping.any { it.overlap == SpeakerOwnerAnalysis.Overlap.NOT_EVALUATED } -> SpeakerOwnerAnalysis.Overlap.NOT_EVALUATED
                covered >= e - s -> SpeakerOwnerAnalysis.Overlap.NOT_DETECTED
                else -> SpeakerOwnerAnalysis.Overlap.NOT_EVALUATED
            }
            // Null when no span overlaps or when the overlapping spans disagree on identity.
            val identity = overlapping.map { it.identity }.distinct().singleOrNull()
            val destination = when {
                overlap != SpeakerOwnerAnalysis.Overlap.NOT_DETECTED -> Destination.REVIEW
                identity == SpeakerOwnerAnalysis.Identity.SELF -> Destination.OWNER
                identity == SpeakerOwnerAnalysis.Identity.OTHER -> Destination.EXCLUDED
                else -> Destination.REVIEW
            }
            val reason = when {
                overlap == SpeakerOwnerAnalysis.Overlap.DETECTED -> "overlapping_voices"
                // Checked before NOT_EVALUATED, so a partly covered word reports the gap rather
                // than a missing overlap check.
                covered < e - s -> "speaker_coverage_gap"
                overlap == SpeakerOwnerAnalysis.Overlap.NOT_EVALUATED -> "overlap_not_evaluated"
                destination == Destination.OWNER -> "owner_evidence_covers_word"
                destination == Destination.EXCLUDED -> "other_evidence_covers_word"
                identity == null -> "word_crosses_identity_boundary"
                else -> "identity_unresolved"
            }
            Routed(word, destination, reason, overlap, overlapping)
        }
    }
}
