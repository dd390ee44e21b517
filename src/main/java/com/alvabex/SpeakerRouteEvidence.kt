/*
 * Holds the evidence behind one speaker-route decision over a wall-clock window and turns it into
 * org.json objects. The top-level record carries the window bounds, the wait time, and the
 * voiced-sample totals for keep and quarantine. Each Segment holds one session's verdict and
 * serializes itself, and the parent nests those objects in a "segments" array. Optional values are
 * written only when they are non-null, and float values only when they are finite, so readers must
 * treat those keys as possibly absent.
 */
package com.alvabex

import org.json.JSONArray
import org.json.JSONObject

data class SpeakerRouteEvidence(
    val reason: String,
    val mapping: String,
    val useSpeakerEvidence: Boolean,
    val windowStartWall: Long,
    val windowEndWall: Long,
    val waitedMs: Long,
    val hadUndecided: Boolean,
    val keepVoicedSamples: Long,
    val quarantineVoicedSamples: Long,
    val representativeSessionId: Long? = null,
    val representativeThreshold: Float? = null,
    val segments: List<Segment> = emptyList(),
    val protectionReason: String? = null,
    val shortCoverageComplete: Boolean? = null,
) {
    data class Segment(
        val sessionId: Long,
        val startedAtWall: Long,
        val endedAtWall: Long,
        val pcmStartSample: Long,
        val pcmEndSample: Long,
        val voicedSamples: Int,
        val status: String,
        val decision: String,
        val reason: String,
        val score: Float,
        val threshold: Float,
        val filledWindow: Boolean,
        val verifierPolicy: String? = null,
        val verifierModel: String? = null,
        val shortState: String? = null,
        val shortReason: String? = null,
        val shortCoverageComplete: Boolean? = null,
        val b3Score: Float? = null,
        val eresScore: Float? = null,
        val b3Threshold: Float? = null,
        val eresThreshold: Float? = null,
        val turnReason: String? = null,
    ) {
        /**
         * Builds a linked map, so keys keep this insertion order. Floats are widened to Double
         * only when finite, because JSONObject.put throws on NaN or infinite doubles, so such a
         * score is left out rather than failing the whole serialization.
         */
        fun diagnosticFields(): Map<String, Any> {
            val fields = linkedMapOf<String, Any>()
            verifierPolicy?.let { fields["verifierPolicy"] = it }
            verifierModel?.let { fields["verifierModel"] = it }
            shortState?.let { fields["shortState"] = it }
            shortReason?.let { fields["shortReason"] = it }
            shortCoverageComplete?.let { fields["shortCoverageComplete"] = it }
            b3Score?.takeIf { it.isFinite() }?.let { fields["b3Score"] = it.toDouble() }
            eresScore?.takeIf { it.isFinite() }?.let { fields["eresScore"] = it.toDouble() }
            b3Threshold?.takeIf { it.isFinite() }?.let { fields["b3Threshold"] = it.toDouble() }
            eresThreshold?.takeIf { it.isFinite() }?.let { fields["eresThreshold"] = it.toDouble() }
            turnReason?.let { fields["turnReason"] = it }
            return fields
        }

        /**
         * Some JSON keys differ from the property names: status becomes "verificationStatus",
         * score becomes "speakerScore", and threshold becomes "quarantineThreshold". Diagnostic
         * fields are put last, so they would overwrite a base key of the same name.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("sessionId", sessionId)
            .put("startedAtWall", startedAtWall)
            .put("endedAtWall", endedAtWall)
            .put("pcmStartSample", pcmStartSample)
            .put("pcmEndSample", pcmEndSample)
            .put("voicedSamples", voicedSamples)
            .put("verificationStatus", status)
            .put("decision", decision)
            .put("reason", reason)
            .put("filledWindow", filledWindow).apply {
                // For example, a NaN score leaves the "speakerScore" key out entirely instead of
                // writing null.
                if (score.isFinite()) put("speakerScore", score.toDouble())
                if (threshold.isFinite()) put("quarantineThreshold", threshold.toDouble())
                diagnosticFields().forEach { (key, value) -> put(key, value) }
            }
    }

    /**
     * These are the parent-level optional fields. shortCoverageComplete also exists on each
     * Segment, and each level writes its own value independently.
     */
    fun diagnosticFields(): Map<String, Any> {
        val fields = linkedMapOf<String, Any>()
        protectionReason?.let { fields["protectionReason"] = it }
        shortCoverageComplete?.let { fields["shortCoverageComplete"] = it }
        return fields
    }

    /**
     * The "segments" key is always present and holds an empty array when there are no segments.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", 1)
        .put("reason", reason)
        .put("mapping", mapping)
        .put("speakerEvidenceUsed", useSpeakerEvidence)
        .put("windowStartWall", windowStartWall)
        .put("windowEndWall", windowEndWall)
        .put("waitedMs", waitedMs)
        .put("hadUndecided", hadUndecided)
        .put("keepVoicedSamples", keepVoicedSamples)
        .put("quarantineVoicedSamples", quarantineVoicedSamples)
        .put("segments", JSONArray().apply { segments.forEach { put(it.toJson()) } })
        .apply {
            diagnosticFields().forEach { (key, value) -> put(key, value) }
            // The representative threshold is written under a longer key,
            // "representativeQuarantineThreshold", and is skipped when it is not finite.
            representativeSessionId?.let { put("representativeSessionId", it) }
            representativeThreshold?.takeIf { it.isFinite() }
                ?.let { put("representativeQuarantineThreshold", it.toDouble()) }
        }
}
