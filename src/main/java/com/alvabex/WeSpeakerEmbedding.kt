/*
 * Turns 16-bit PCM samples into a 256-value speaker embedding with an ONNX Runtime model, and
 * compares embeddings by cosine similarity. The constructor checks the thread count and the model
 * file's SHA-256 before it creates a session, then checks the session's tensor names. compute runs
 * WeSpeakerFeatures, feeds the features as a [1, frames, 80] float tensor named "feats", reads row
 * 0 of "embs" and scales it to unit length. compute and close both lock the instance, so a run
 * cannot overlap closing the session.
 */
package com.alvabex

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.nio.FloatBuffer
import java.security.MessageDigest
import kotlin.math.sqrt

class WeSpeakerEmbedding(modelFile: File, threads: Int = 1) : Closeable {
    private val frontend = WeSpeakerFeatures()
    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession

    init {
        // Only the exact model file with the expected hash may be loaded.
        require(threads in 1..8 && sha256(modelFile) == MODEL_SHA256) { "model_binding_mismatch" }
        session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(threads)
            options.setInterOpNumThreads(1)
            options.setCPUArenaAllocator(false)
            options.setMemoryPatternOptimization(false)
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            env.createSession(modelFile.absolutePath, options)
        }
        // Inputs must be exactly "feats", but extra outputs are allowed. The session is closed
        // before throwing because the half-built object is never handed to a caller who could
        // close it.
        if (session.inputNames != setOf("feats") || !session.outputNames.contains("embs")) {
            session.close()
            error("model_tensor_contract_mismatch")
        }
    }

    data class Result(
        val embedding: FloatArray,
        val raw: FloatArray,
        val frames: Int,
        val frontendMs: Double,
        val inferenceMs: Double,
        val totalMs: Double,
    )

    @Synchronized
    fun compute(pcm: ShortArray): Result {
        /**
         * The limits are counted in samples, 6,400 to 160,000 inclusive, and anything outside them
         * throws IllegalArgumentException.
         */
        require(pcm.size in MIN_SAMPLES..160_000) { "comparison_requires_0_4_to_10_seconds" }
        val t0 = System.nanoTime()
        val features = frontend.compute(pcm)
        val t1 = System.nanoTime()
        /**
         * use closes both tensors, and copyOf keeps the row readable after the output is closed.
         */
        val raw = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(features.values),
            longArrayOf(1L, features.frames.toLong(), 80L),
        ).use { input ->
            session.run(mapOf("feats" to input), setOf("embs")).use { output ->
                @Suppress("UNCHECKED_CAST")
                (output[0].value as Array<FloatArray>)[0].copyOf()
            }
        }
        val t2 = System.nanoTime()
        check(raw.size == DIM && raw.all(Float::isFinite)) {
            "invalid_embedding"
        }
        /**
         * The squares are summed in Double. For example, raw [3, 4, 0, …] gives a norm of 5, which
         * normalizes to [0.6, 0.8, 0, …].
         */
        val norm = sqrt(raw.fold(0.0) { acc, value -> acc + value.toDouble() * value })
        /**
         * A near-zero vector has no direction, so it throws instead of being divided.
         */
        check(norm > 1.0e-9)
        val normalized = FloatArray(raw.size) { (raw[it] / norm).toFloat() }
        /**
         * Timings are in milliseconds: feature extraction, then inference including tensor setup,
         * then the whole call.
         */
        return Result(normalized, raw, features.frames, (t1 - t0) / 1e6, (t2 - t1) / 1e6, (System.nanoTime() - t0) / 1e6)
    }

    @Synchronized
    override fun close() { session.close() }

    companion object {
        const val DIM = 256
        const val MIN_SAMPLES = 6_400
        const val MODEL_ID = "resnet34_lm"
        const val MODEL_SHA256 =
            "7bb2f06e9df17cdf1ef14ee8a15ab08ed28e8d0ef5054ee135741560df2ec068"

        fun sha256(file: File): String =
            FileInputStream(file).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buf = ByteArray(65_536)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
                // Masking each byte to 0..255 makes it print as exactly two lowercase hex digits.
                digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
            }

        fun cosine(a: FloatArray, b: FloatArray): Double {
            require(a.size == DIM && b.size == DIM)
            require(a.all(Float::isFinite) && b.all(Float::isFinite))
            var dot = 0.0
            var aa = 0.0
            var bb = 0.0
            for (i in a.indices) {
                dot += a[i].toDouble() * b[i]
                aa += a[i].toDouble() * a[i]
                bb += b[i].toDouble() * b[i]
            }
            // All-zero vectors are rejected. For unit vectors from compute, the result equals
            // their dot product.
            require(aa > 1.0e-18 && bb > 1.0e-18)
            return dot / sqrt(aa * bb)
        }
    }
}
