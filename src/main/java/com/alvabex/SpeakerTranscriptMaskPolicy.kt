/*
 * Zeroes the excluded sample ranges in a copy of an audio buffer, after checking both range lists;
 * the source array is not changed.
 */
package com.alvabex

object SpeakerTranscriptMaskPolicy {
    data class Range(val start: Int, val end: Int)

    fun apply(source: ShortArray, excluded: List<Range>, kept: List<Range>): ShortArray {
        validate(source.size, excluded, kept)
        return source.copyOf().also { audio ->
            excluded.forEach { audio.fill(0, it.start, it.end) }
        }
    }

    fun validate(size: Int, excluded: List<Range>, kept: List<Range>) {
        require(size in 1..128_000)
        require(excluded.isNotEmpty() && kept.isNotEmpty())

        listOf(excluded, kept).forEach { ranges ->
            ranges.forEach { require(it.start in 0 until it.end && it.end <= size) }
            // Sorting by start and comparing neighbours finds overlaps within one list. Ranges
            // that touch, such as 0–5 and 5–9, pass because the end is exclusive.
            ranges.sortedBy { it.start }.zipWithNext().forEach {
                require(it.first.end <= it.second.start)
            }
        }
        // Each excluded range must be disjoint from every kept range, so no kept sample is zeroed.
        excluded.forEach { spoken -> kept.forEach { protected ->
            require(spoken.end <= protected.start || protected.end <= spoken.start)
        } }
    }
}
