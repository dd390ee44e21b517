/*
 * Builds JSON records for routing outcomes. The quarantine record holds the text, confidence band,
 * speech duration and both versions, while the unverified record carries only the sequence, time
 * and text length. Both attach the evidence's JSON under routing when evidence is given.
 */
package com.alvabex

import org.json.JSONObject

internal object SpeakerRouteRecords {

    fun quarantine(
        text: String,
        score: Float,
        band: String,
        speechDurationMs: Int,
        modelVersion: String,
        ruleVersion: String,
        savedAtWall: Long,
        evidence: SpeakerRouteEvidence? = null
    ): JSONObject = JSONObject()
        .put("ts", savedAtWall)
        .put("text", text)
        .put("confidenceBand", band)
        .put("speechDurationMs", speechDurationMs)
        .put("verificationModelVersion", modelVersion)
        .put("verificationRuleVersion", ruleVersion)
        .apply {
            // Non-finite scores are left out, so the record never holds NaN or infinity.
            if (score.isFinite()) put("speakerScore", score)
            evidence?.let { put("routing", it.toJson()) }
            // A threshold is written only for segment-vote routing with a finite representative
            // threshold, and it is tagged with its meaning.
            if (evidence?.reason == "SEGMENT_VOTE") {
                evidence.representativeThreshold?.takeIf { it.isFinite() }?.let {
                    put("threshold", it)
                    put(
                        "thresholdMeaning",
                        "representative_segment_quarantine_threshold"
                    )
                }
            }
        }

    fun unverified(
        seq: Int,
        textLength: Int,
        savedAtWall: Long,
        evidence: SpeakerRouteEvidence? = null
    ): JSONObject =
        JSONObject()
            .put("seq", seq)
            .put("ts", savedAtWall)
            .put("len", textLength)
            .apply { evidence?.let { put("routing", it.toJson()) } }
}
