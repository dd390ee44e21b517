/*
 * Connects the embedding model and segmenter to SpeakerOwnerAnalysis.Backend: segment splits PCM,
 * and compare scores one span against the enrolled reference by cosine similarity. The current
 * callback is checked before and after each model call. If registration or account state changes
 * meanwhile, the result is discarded by throwing IllegalStateException. configuration reports the
 * fixed model identity, the reference id and the span limits.
 */
package com.alvabex

import ai.onnxruntime.OrtException

class WeSpeakerOwnerBackend(
    private val embedding: WeSpeakerEmbedding,
    private val segmenter: WeSpeakerSegmenter,
    val reference: WeSpeakerReference,
    private val current: () -> Boolean,
) : SpeakerOwnerAnalysis.Backend {
    @Throws(OrtException::class)
    override fun segment(pcm: ShortArray): SpeakerOwnerAnalysis.Segmentation {
        if (!current()) throw IllegalStateException("registration_or_account_changed")
        return segmenter.segment(pcm).also { if (!current()) throw IllegalStateException("registration_or_account_changed") }
    }

    override fun compare(pcm: ShortArray, start: Int, end: Int): Double {
        if (!current()) throw IllegalStateException("registration_or_account_changed")
        // The span must lie inside pcm, with start not after end.
        require(start in 0..end && end <= pcm.size)
        // The span length must be 32,000 to 128,000 samples, the same limits reported by
        // configuration.
        require(end - start in 32_000..128_000)
        val bounded = pcm.copyOfRange(start, end)
        try {
            val result = embedding.compute(bounded)
            try {
                if (!current()) throw IllegalStateException("registration_or_account_changed")
                // reference.vector returns a fresh copy, so the stored voiceprint is not shared.
                return WeSpeakerEmbedding.cosine(result.embedding, reference.vector)
            } finally {
                // Both embedding arrays are wiped after scoring, including when the state check
                // throws.
                result.embedding.fill(0f)
                result.raw.fill(0f)
            }
        } finally {
            // The copied audio span is wiped even if the embedding call fails.
            bounded.fill(0)
        }
    }

    fun configuration(): SpeakerOwnerAnalysis.Configuration = SpeakerOwnerAnalysis.Configuration(
        "resnet34_lm",
        "7bb2f06e9df17cdf1ef14ee8a15ab08ed28e8d0ef5054ee135741560df2ec068",
        reference.referenceId,
        "resnet_scores_only_powerset_receptive_consensus_v1",
        128_000, 32_000, -1.0, 1.0, false
    )
}
