/*
 * Turns up to three recordings for one account into a unit-length speaker reference vector.
 * prepare hashes the audio, segments it and picks a clear single-track stretch; if that stretch
 * qualifies, its embedding is held as the sole pending candidate. confirm moves the pending
 * candidate into the accepted list only when its id and hash match and the caller affirms
 * listening, while resume rebuilds a pending candidate from an earlier Candidate after re-hashing
 * the audio. Once three are accepted, reference sums and normalizes them, and close zeroes every
 * held vector.
 */
package com.alvabex

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.sqrt

class WeSpeakerEnrollmentSession(
    val accountId: String,
    private val embedding: WeSpeakerEmbedding,
    private val segmenter: WeSpeakerSegmenter,
    private val current: () -> Boolean
) : AutoCloseable {
    /**
     * selectedStart and selectedEnd form a half-open sample range for copyOfRange; both are 0 when
     * nothing was selected, and eligible mirrors whether reason is
     * awaiting_listening_confirmation.
     */
    data class Candidate(
        val id: String,
        val pcmSha256: String,
        val samples: Int,
        val selectedStart: Int,
        val selectedEnd: Int,
        val reason: String,
        val eligible: Boolean
    )

    data class Pending(val info: Candidate, val vector: FloatArray)

    private val accepted = mutableListOf<Pending>()
    /**
     * At most one candidate waits at a time; prepare and resume zero and drop it before trying a
     * new one, even if the new recording proves ineligible.
     */
    private var pending: Pending? = null
    private var closed = false

    @Synchronized fun prepare(pcm: ShortArray): Candidate {
        if (closed || !current()) throw IllegalStateException("account_changed_or_closed")
        if (accepted.size >= 3) throw IllegalStateException("registration_draft_complete")
        // Inclusive bounds; a length outside them throws IllegalArgumentException before any state
        // changes.
        require(pcm.size in 32000..128000)
        pending?.let { it.vector.fill(0f) }
        pending = null
        // Hashing the samples as little-endian bytes gives prepare and resume the same digest for
        // the same samples; the byte copy is zeroed once hashed.
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach(bytes::putShort)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(bytes.array()).joinToString("", transform = { "%02x".format(it.toInt() and 0xFF) })
        } finally { bytes.array().fill(0) }
        // Only accepted recordings are compared, so re-preparing the pending recording is allowed.
        if (accepted.any { it.info.pcmSha256 == digest }) {
            throw IllegalStateException("duplicate_registration_recording")
        }
        val evidence = segmenter.segment(pcm)
        val speakers = evidence.activity.map { it.track }.distinct()
        // Example: activities 0–40000 and 30000–70000 in 80000 samples give boundaries 0, 30000,
        // 40000, 70000, 80000, and the 30000–40000 interval meets both, so hasOverlap is true.
        val boundaries = (listOf(0, pcm.size) + evidence.activity.flatMap { listOf(it.start, it.end) } + evidence.uncertain.flatMap { listOf(it.start, it.end) }).distinct().sorted()
        // Overlap: some interval between consecutive boundaries is covered by more than one activity
        val hasOverlap = boundaries.zipWithNext().any { (start, end) -> evidence.activity.count { it.start < end && start < it.end } > 1 }
        // Longest activity of at least two seconds that touches no uncertain region
        val selected = evidence.activity
            .filter { it.end - it.start >= 32000 }
            .filter { activity -> evidence.uncertain.none { it.start < activity.end && activity.start < it.end } }
            .maxByOrNull { it.end - it.start }
        // The first matching condition wins, so unavailable segmentation is reported before
        // overlap and overlap before multiple tracks.
        val reason = when {
            !evidence.overlapEvaluated -> "registration_segmentation_unavailable"
            hasOverlap -> "registration_overlapping_voices"
            speakers.size > 1 -> "registration_multiple_voices"
            selected == null -> "registration_needs_two_seconds_clear_speech"
            else -> "awaiting_listening_confirmation"
        }
        val candidateInfo = Candidate(UUID.randomUUID().toString(), digest, pcm.size, selected?.start ?: 0, selected?.end ?: 0, reason, reason == "awaiting_listening_confirmation")
        if (candidateInfo.eligible) {
            val selectedPcm = pcm.copyOfRange(candidateInfo.selectedStart, candidateInfo.selectedEnd)
            try {
                val result = embedding.compute(selectedPcm)
                // The vector is copied before the finally block zeroes the result arrays; if
                // current() turned false, pending stays null.
                try { if (!current()) throw IllegalStateException("account_changed"); pending = Pending(candidateInfo, result.embedding.copyOf()) }
                finally { result.embedding.fill(0f); result.raw.fill(0f) }
            } finally { selectedPcm.fill(0) }
        }
        return candidateInfo
    }

    @Synchronized fun confirm(candidateId: String, pcmSha256: String, listenedAndOwn: Boolean) {
        if (closed || !current()) throw IllegalStateException("account_changed_or_closed")
        val candidate = pending ?: throw IllegalStateException("no_registration_candidate")
        // Both the random id and the digest from prepare or resume must come back, so a
        // confirmation for a replaced candidate is rejected.
        if (candidate.info.id != candidateId || candidate.info.pcmSha256 != pcmSha256) throw IllegalStateException("stale_registration_confirmation")
        if (!listenedAndOwn) throw IllegalStateException("listening_confirmation_required")
        accepted += candidate
        pending = null
    }

    @Synchronized fun resume(info: Candidate, pcm: ShortArray): Candidate {
        if (closed || !current()) throw IllegalStateException("account_changed_or_closed")
        if (accepted.size >= 3) throw IllegalStateException("registration_draft_complete")
        // resume trusts nothing in info, so each field prepare would have derived is re-validated
        // here.
        if (!info.eligible || info.reason != "awaiting_listening_confirmation") throw IllegalArgumentException("registration_not_eligible")
        require(info.samples == pcm.size && pcm.size in 32000..128000)
        if (info.selectedStart < 0 || info.selectedEnd > pcm.size || info.selectedEnd - info.selectedStart < 32000) {
            throw IllegalArgumentException("invalid_registration_selection")
        }
        // Called only to throw IllegalArgumentException on a malformed id.
        UUID.fromString(info.id)
        if (accepted.any { it.info.id == info.id || it.info.pcmSha256 == info.pcmSha256 }) throw IllegalStateException("duplicate_registration_recording")
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach(bytes::putShort)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(bytes.array()).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        } finally { bytes.array().fill(0) }
        // Rejects audio whose samples differ from the ones the candidate was hashed from.
        if (digest != info.pcmSha256) throw IllegalStateException("registration_audio_changed")
        pending?.let { it.vector.fill(0f) }
        pending = null
        val selected = pcm.copyOfRange(info.selectedStart, info.selectedEnd)
        try {
            val result = embedding.compute(selected)
            try { if (!current()) throw IllegalStateException("account_changed"); pending = Pending(info, result.embedding.copyOf()) }
            finally { result.embedding.fill(0f); result.raw.fill(0f) }
        } finally { selected.fill(0) }
        return info
    }

    val confirmedCount: Int get() = accepted.size

    /**
     * Pairwise cosines in order (0,1), (0,2), (1,2) for three vectors; empty with fewer than two.
     */
    @Synchronized fun consistency(): List<Double> = accepted.indices.flatMap { first ->
        ((first + 1) until accepted.size).map { second -> WeSpeakerEmbedding.cosine(accepted[first].vector, accepted[second].vector) }
    }

    @Synchronized fun reference(nowMs: Long): WeSpeakerReference {
        if (closed || !current() || accepted.size != 3) throw IllegalStateException("three_confirmed_recordings_required")
        // Sum of the confirmed vectors, normalized to unit length
        val summed = DoubleArray(WeSpeakerReference.DIMENSION)
        accepted.forEach { confirmed -> for (index in confirmed.vector.indices) summed[index] += confirmed.vector[index].toDouble() }
        val norm = sqrt(summed.fold(0.0) { total, value -> total + value * value })
        // Written as a negation so that a NaN norm is also rejected.
        if (!(norm > 1e-9)) throw IllegalStateException("inconsistent_registration_vectors")
        val unit = FloatArray(WeSpeakerReference.DIMENSION) { (summed[it] / norm).toFloat() }
        return WeSpeakerReference(accountId, UUID.randomUUID().toString(), nowMs, accepted.size, unit)
    }

    /**
     * Does not consult current(), so it always clears state and can be called repeatedly.
     */
    @Synchronized override fun close() {
        closed = true
        pending?.vector?.fill(0f)
        pending = null
        accepted.forEach { it.vector.fill(0f) }
        accepted.clear()
    }
}
