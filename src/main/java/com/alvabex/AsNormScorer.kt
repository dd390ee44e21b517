/*
 * Scores 256-dimensional voiceprints against a copied enrollment. The enrollment's top-K cohort
 * mean and deviation are computed once at construction, and each z call computes the same for the
 * test vector and averages both z-scores.
 */
package com.alvabex

import kotlin.math.sqrt

/**
 * Adaptive s-norm for cosine-scored speaker embeddings, normalized against
 * the top [topK] scores of a [cohort] of other speakers.
 */
class AsNormScorer(
    enrollment: FloatArray,
    private val cohort: Array<FloatArray>,
    private val topK: Int = 20
) {
    /**
     * Copied so later changes to the caller's array cannot diverge from the cached meanE and
     * deviationE.
     */
    private val enrollment = enrollment.copyOf()
    private val meanE: Double
    private val deviationE: Double

    init {
        require(enrollment.size == 256 && cohort.size >= topK && cohort.all { it.size == 256 })
        val top = topScores(this.enrollment)
        meanE = top.average()
        deviationE = top.deviation(meanE)
    }

    private fun topScores(voiceprint: FloatArray): List<Double> {
        val scores = DoubleArray(cohort.size) { dot(cohort[it], voiceprint) }
        scores.sort()
        // After the ascending sort, the last topK indices hold the highest scores; with 30 cohort
        // entries and topK 20, indices 10 through 29 are kept.
        return (cohort.size - topK until cohort.size).map { scores[it] }
    }

    fun raw(v: FloatArray): Double = dot(v, enrollment)

    fun z(v: FloatArray): Double {
        val rawScore = raw(v)
        val top = topScores(v)
        val meanT = top.average()
        val zs = (rawScore - meanE) / deviationE
        val zt = (rawScore - meanT) / top.deviation(meanT)
        return 0.5 * (zs + zt)
    }

    companion object {
        fun dot(a: FloatArray, b: FloatArray): Double {
            var sum = 0.0
            for (i in a.indices) sum += a[i].toDouble() * b[i]
            return sum
        }

        private fun List<Double>.deviation(meanValue: Double): Double {
            var sum = 0.0
            for (value in this) {
                val delta = value - meanValue
                sum += delta * delta
            }
            // The added 1e-6 keeps the divisions in z finite when all top scores are equal.
            return sqrt(sum / size) + 1e-6
        }
    }
}
