/*
 * Assigns each timed word to the KEEP or OTHER lane by comparing how much of the word's time falls
 * in KEEP spans with how much falls in OTHER spans. First the spans are cut into pieces at every
 * boundary, and each piece takes KEEP if any span covering it is KEEP. Each word's time then runs
 * from its start to the next later word start, or to endSample.
 */
package com.alvabex

object SpeakerWordTextRouter {
    enum class Lane { KEEP, OTHER }

    data class Word(val text: String, val startSample: Long)
    data class Span(val start: Long, val end: Long, val lane: Lane)
    data class Routed(
        val word: Word,
        val proxyEndSample: Long,
        val lane: Lane,
        val keepOverlapSamples: Long,
        val otherOverlapSamples: Long
    )

    fun route(words: List<Word>, spans: List<Span>, endSample: Long): List<Routed> {
        require(endSample > 0)
        require(words.all { it.startSample in 0 until endSample })
        require(words.zipWithNext().all { it.first.startSample <= it.second.startSample })
        require(spans.all { it.start in 0 until it.end && it.end <= endSample })
        val boundaries = listOf(0L, endSample).plus(spans.flatMap { listOf(it.start, it.end) })
            .distinct()
            .sorted()
        /**
         * For example, KEEP 0–100 and OTHER 50–150 give the pieces 0–50 KEEP, 50–100 KEEP and
         * 100–150 OTHER. Gaps that no span covers are dropped, so that time counts toward neither
         * lane.
         */
        val atomic = boundaries.zipWithNext().mapNotNull { (start, end) ->
            spans.filter { it.start < end && it.end > start }
                .takeIf { it.isNotEmpty() }
                ?.let { Span(start, end, if (it.any { s -> s.lane == Lane.KEEP }) Lane.KEEP else Lane.OTHER) }
        }
        /**
         * A word ends at the next strictly later start, so words that share a start all stretch to
         * the same following start, and the last word reaches endSample.
         */
        return words.mapIndexed { i, word ->
            val next = words.drop(i + 1).firstOrNull { it.startSample > word.startSample }?.startSample ?: endSample
            var keep = 0L
            var other = 0L
            atomic.forEach { span ->
                val overlap = (minOf(next, span.end) - maxOf(word.startSample, span.start)).coerceAtLeast(0L)
                if (span.lane == Lane.KEEP) keep += overlap else other += overlap
            }
            // Ties go to KEEP, including a word that overlaps no span; for example, keep 300 and
            // other 300 gives KEEP.
            Routed(word, next, if (other > keep) Lane.OTHER else Lane.KEEP, keep, other)
        }
    }
}
