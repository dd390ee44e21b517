/*
 * Ranks indices into the embedded pieces against one speaker voice, scoring each with
 * AsNormScorer.dot.
 */
package com.alvabex

// 按片段嵌入与 voice 质心的点积从大到小排列片段下标
class CentroidComparator<T>(
    private val embedded: List<VoiceNightBatch.Piece>,
    private val voice: SpeakerDayGrouper.Voice,
) : Comparator<T> {
    /**
     * Each element must be an Int index of a piece whose embedding is non-null.
     */
    override fun compare(a: T, b: T) = compareValues(
        AsNormScorer.dot(embedded[b as Int].embedding!!, voice.centroid),
        AsNormScorer.dot(embedded[a as Int].embedding!!, voice.centroid),
    )
}
