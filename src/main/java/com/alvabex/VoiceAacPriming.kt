/*
 * Turns frame and input counts into a priming offset; choose keeps the most frequent measurement,
 * confirmed only when seen twice, unless a single sighting disagrees with the remembered value.
 */
package com.alvabex

/** Measures and chooses the AAC priming offset, in samples. */
internal object VoiceAacPriming {
    const val FRAME = 1024
    private const val MAX = FRAME * 8
    /**
     * Example: 3 frames with 1500 samples fed gives 3072 − 2048 = 1024; results outside 0..8192
     * give null.
     */
    fun measure(frames: Long, fed: Long): Int? = (frames * FRAME - (fed + FRAME - 1) / FRAME * FRAME)
        .takeIf { it in 0..MAX }?.toInt()
    fun choose(measured: List<Int>, remembered: Int?): Pair<Int, Boolean> {
        val strongest = measured.groupingBy { it }.eachCount().maxWithOrNull(compareBy({ it.value }, { it.key }))
        return when {
            strongest == null || (strongest.value < 2 && remembered != null && remembered != strongest.key) ->
                remembered?.let { Pair(it, false) } ?: Pair(0, false)
            else -> Pair(strongest.key, strongest.value >= 2)
        }
    }
}
