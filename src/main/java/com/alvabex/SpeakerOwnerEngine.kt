/*
 * Loads a speaker embedding model and a segmentation model, each copied from app assets into
 * no-backup storage and checked against a SHA-256, plus a cohort of unit vectors read from another
 * asset. Enrollment segments a recording, keeps only the samples assigned to one dominant speaker
 * slot, and embeds them. Deciders pair an embedding function with an AsNormScorer built from a
 * reference vector and the cohort. The companion reads the stored reference for the current
 * account owner, and close releases both models.
 */
package com.alvabex

import android.content.Context
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

class SpeakerOwnerEngine private constructor(context: Context, threads: Int) : AutoCloseable {
    private val app = context.applicationContext
    private val embedding: WeSpeakerEmbedding
    private val segmenter: WeSpeakerSegmenter
    private val cohort: Array<FloatArray>

    /**
     * Order matters: if the segmenter fails, the embedding model is closed before rethrowing, and
     * a cohort failure calls close once both models exist.
     */
    init {
        val model = materialize(app, MODEL_ASSET, "resnet34_lm.onnx", "7bb2f06e9df17cdf1ef14ee8a15ab08ed28e8d0ef5054ee135741560df2ec068")
        embedding = WeSpeakerEmbedding(model, threads)
        segmenter = try {
            val segmentation = materialize(app, SEGMENTATION_ASSET, "segmentation.onnx", "220ad67ca923bef2fa91f2390c786097bf305bceb5e261d4af67b38e938e1079")
            WeSpeakerSegmenter(segmentation, threads)
        } catch (t: Throwable) {
            embedding.close()
            throw t
        }
        cohort = try { loadCohort() } catch (t: Throwable) { close(); throw t }
    }

    // Each cohort record is 1024 bytes: 256 little-endian floats forming a unit-length vector.
    private fun loadCohort(): Array<FloatArray> {
        val raw = app.assets.open(COHORT_ASSET).use { it.readBytes() }
        // The asset must be a whole number of records and at least 20 of them, so 20,480 bytes
        // yields 20 vectors.
        if (raw.size % 1024 != 0 || raw.size / 1024 < 20) error("cohort_asset_invalid")
        val buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
        return Array(raw.size / 1024) {
            // Each buffer.float read advances the position, so each vector takes the next 256
            // floats in file order.
            FloatArray(256) { buffer.float }.also { vector ->
                if (vector.any { !it.isFinite() } ||
                    abs(AsNormScorer.dot(vector, vector) - 1.0) >= 0.01
                ) error("cohort_not_normalized")
            }
        }
    }

    fun enrollmentEmbedding(pcm: ShortArray): Pair<FloatArray?, String> {
        if (pcm.size !in 16_000..128_000) return Pair(null, "registration_length")
        val original = segmenter.rawRows(pcm)
        val masks = SpeakerOwnerDecider.masks(original.rows, original.offset, pcm.size)
        // Samples attributed to exactly one of the three speaker slots (mask bits 1, 2, 4).
        val counts = IntArray(3)
        for (mask in masks) {
            // numberOfTrailingZeros maps masks 1, 2 and 4 to slots 0, 1 and 2; samples with no
            // slot or with overlapping slots are not counted.
            if (mask == 1 || mask == 2 || mask == 4) counts[Integer.numberOfTrailingZeros(mask)]++
        }
        val voiced = counts[0] + counts[1] + counts[2]
        if (voiced == 0) return Pair(null, "registration_no_speech")
        val dominant = (0..2).maxBy { counts[it] }
        // The dominant slot needs at least 80% of single-slot samples: with 10,000 voiced samples
        // it needs 8,000, since 8,000 × 5 equals 10,000 × 4.
        if (counts[dominant] * 5 < voiced * 4) return Pair(null, "registration_multiple_voices")
        val bit = 1 shl dominant
        val selected = ShortArray(counts[dominant])
        var out = 0
        // Uses the same mask test as the counting loop, so exactly counts[dominant] samples fill
        // the array in their original order.
        for (sample in pcm.indices) if (masks[sample] == bit) selected[out++] = pcm[sample]
        if (selected.size < 32_000) return Pair(null, "registration_needs_two_seconds_clear_speech")
        // The finally block zeroes the copied audio whether embedding returns or throws.
        return try {
            Pair(embedding.compute(selected).embedding, "ok")
        } finally { selected.fill(0) }
    }

    fun segmentation(pcm: ShortArray) = segmenter.rawRows(pcm)
    fun decider(reference: WeSpeakerReference) =
        SpeakerOwnerDecider({ pcm: ShortArray -> processSamples(this, pcm) },
            AsNormScorer(reference.vector, cohort))

    override fun close() { try { embedding.close() } finally { segmenter.close() } }
    /**
     * Uses cohort[0] as the reference vector; the 20-record minimum keeps that index valid.
     */
    fun embedder() = SpeakerOwnerDecider({ pcm: ShortArray -> evaluateSamples(this, pcm) },
        AsNormScorer(cohort[0], cohort))

    companion object {
        const val MODEL_ASSET = "speaker_resnet34_lm_v1.onnx"
        const val COHORT_ASSET = "speaker_cohort_resnet34lm_v1.bin"
        const val SEGMENTATION_ASSET = "speaker_turn_guard/model.onnx"

        fun open(ctx: Context, threads: Int = 2) = SpeakerOwnerEngine(ctx, threads)

        @JvmStatic
        fun processSamples(engine: SpeakerOwnerEngine, pcm: ShortArray) = engine.embedding.compute(pcm).embedding

        @JvmStatic
        fun evaluateSamples(engine: SpeakerOwnerEngine, pcm: ShortArray) = processSamples(engine, pcm)
        fun store(ctx: Context): WeSpeakerReferenceStore {
            val app = AccountStorage.bind(ctx)
            return WeSpeakerReferenceStore(AccountStorage.noBackupDir(app))
        }
        fun reference(ctx: Context): WeSpeakerReference? {
            val app = AccountStorage.bind(ctx)
            // Returns null when the owner has no id, and also when reading the stored reference
            // throws any Exception.
            val id = AccountStorage.owner(app).id ?: return null
            return try {
                store(app).read(id)
            } catch (e: Exception) {
                null
            }
        }

        fun ready(ctx: Context) = reference(ctx) != null

        // Copies a bundled model to no-backup storage once, verifying it against its SHA-256.
        private fun materialize(context: Context, asset: String, name: String, sha256: String): File {
            val dir = File(context.noBackupFilesDir, "speaker_owner_models").apply {
                if (!isDirectory && !mkdirs()) error("model_directory_unavailable")
            }
            val output = File(dir, name)
            // An existing file is reused only if its hash matches; otherwise the asset is copied
            // again into a temporary file.
            if (!output.isFile || WeSpeakerEmbedding.sha256(output) != sha256) {
                val temporary = File(dir, "$name.tmp")
                context.assets.open(asset).use { input ->
                    temporary.outputStream().use { input.copyTo(it) }
                }
                check(WeSpeakerEmbedding.sha256(temporary) == sha256) { "asset_hash_mismatch:$asset" }
                // The old file is removed and the temporary copy renamed only after the copy's
                // hash has been checked.
                check(!output.exists() || output.delete()); check(temporary.renameTo(output)) { "model_install_failed" }
            }
            return output
        }
    }
}
