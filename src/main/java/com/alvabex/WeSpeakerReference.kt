/*
 * Holds one account's enrolled voiceprint. Construction validates the metadata and the
 * 256-dimension unit-length vector. The vector is only handed out as fresh copies, so callers may
 * wipe theirs. The model and frontend identifiers are constants that the codec compares when
 * decoding.
 */
package com.alvabex

import java.util.UUID
import kotlin.math.abs

class WeSpeakerReference(
    val accountId: String,
    val referenceId: String,
    val enrolledAtMs: Long,
    val sourceCount: Int,
    vector: FloatArray,
) {
    /**
     * Validation runs on the private copy, so a bad argument throws IllegalArgumentException and
     * the caller's array is never kept.
     */
    private val ownedVector =
        vector.copyOf().also {
            require(validAccount(accountId)) { "invalid_reference_account" }
            // Round-tripping through UUID demands canonical lowercase form, so an uppercase id is
            // rejected, and a malformed one throws.
            require(UUID.fromString(referenceId).toString() == referenceId) { "invalid_reference_id" }
            require(enrolledAtMs > 0L && sourceCount > 0) { "invalid_reference_metadata" }
            require(it.size == DIMENSION && it.all(Float::isFinite)) { "invalid_reference_vector" }
            var norm = 0.0
            for (value in it) norm += value.toDouble() * value.toDouble()
            // Accepts a squared norm within 0.001 of 1, so the vector must already be normalized.
            require(abs(norm - 1.0) <= 0.001) { "reference_not_normalized" }
        }

    val dimension: Int
        get() = DIMENSION

    val modelId: String
        get() = MODEL_ID

    val modelSha256: String
        get() = MODEL_SHA256

    val frontendId: String
        get() = FRONTEND_ID

    /**
     * Each read returns a new copy, which the caller may wipe without affecting this object.
     */
    val vector: FloatArray
        get() = ownedVector.copyOf()

    companion object {
        const val MODEL_ID = "resnet34_lm"
        const val MODEL_SHA256 = "7bb2f06e9df17cdf1ef14ee8a15ab08ed28e8d0ef5054ee135741560df2ec068"
        const val FRONTEND_ID = "wespeaker_hamming80_pcm16_v1"
        const val DIMENSION = 256

        // Requires a non-blank id of at most 256 chars, with no leading or trailing whitespace and
        // no control characters.
        internal fun validAccount(value: String): Boolean =
            !value.isBlank() && value.length <= 256 && value == value.trim() &&
                value.none { Character.isISOControl(it) }
    }
}
