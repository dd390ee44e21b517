/*
 * Loads an ONNX segmentation model whose file hash must match SHA256, and runs it on 16-bit PCM
 * centred in a fixed 160000-sample float window. rawRows returns copies of the model's output rows
 * together with the padding offset. segment instead hands the rows to
 * WeSpeakerSegmentationPolicy.decode and returns its Segmentation. Both methods and close
 * synchronize on the instance, so only one session run happens at a time and close cannot overlap
 * a run. The session must not be used after close.
 */
package com.alvabex

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer

/** Runs the WeSpeaker segmentation ONNX model on one zero-padded 160000-sample window. */
class WeSpeakerSegmenter(
    model: File,
    threads: Int = 1,
) : AutoCloseable {
    /**
     * Output rows for one window, plus the sample offset at which the input audio was placed
     * inside it.
     */
    class Rows(
        val rows: Array<FloatArray>,
        val offset: Int,
    )

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    init {
        // A mismatching file is rejected with IllegalArgumentException before any session is
        // created.
        require(WeSpeakerEmbedding.sha256(model) == SHA256)
        session = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(threads)
            options.setInterOpNumThreads(1)
            options.setCPUArenaAllocator(false)
            options.setMemoryPatternOptimization(false)
            // Together with the lines above, this turns off arena allocation, memory pattern
            // caching and thread spinning, so idle worker threads do not busy-wait.
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            env.createSession(model.absolutePath, options)
        }
        // These checks cover the input name, output name and window size that the methods below
        // hard-code. On a mismatch the session is closed before rethrowing, because the
        // constructor fails and no caller could close it.
        try {
            check(
                session.inputNames == setOf("x") &&
                    session.outputNames == setOf("y"),
            )
            val metadata = session.metadata.customMetadata
            check(
                metadata["window_size"] == "160000" &&
                    metadata["receptive_field_size"] == "991" &&
                    metadata["receptive_field_shift"] == "270" &&
                    metadata["num_classes"] == "7",
            )
        } catch (error: Throwable) {
            session.close()
            throw error
        }
    }

    @Synchronized
    fun rawRows(pcm: ShortArray): Rows {
        require(pcm.size in 1..160_000)
        // This centres the clip in the window. For 99999 samples the offset is 30000, which leaves
        // 30000 zeros before the audio and 30001 after it.
        val offset = (160_000 - pcm.size) / 2
        val input = FloatArray(160_000)
        for (index in pcm.indices) {
            // Scales signed 16-bit samples into the range -1 to just under 1.
            input[offset + index] = pcm[index] / 32768.0f
        }
        try {
            OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(input),
                longArrayOf(1, 1, 160_000L),
            ).use { tensor ->
                session.run(mapOf("x" to tensor)).use { outputs ->
                    @Suppress("UNCHECKED_CAST")
                    val rows = (outputs.get(0).value as Array<Array<FloatArray>>)[0]
                    // Copies each row, so the result stays usable after use closes the outputs.
                    return Rows(Array(rows.size) { rows[it].copyOf(rows[it].size) }, offset)
                }
            }
        } finally {
            // Clears the copied audio once inference is done.
            input.fill(0f)
        }
    }

    @Synchronized
    @Throws(OrtException::class)
    fun segment(pcm: ShortArray): SpeakerOwnerAnalysis.Segmentation {
        // This is a tighter bound than rawRows, which accepts up to 160000 samples.
        require(pcm.size in 1..128_000)
        // Clips under 16000 samples skip the model and return an empty list, both flags false and
        // the whole clip as one Uncertain span.
        if (pcm.size < 16_000) {
            return SpeakerOwnerAnalysis.Segmentation(
                emptyList(),
                false,
                false,
                listOf(SpeakerOwnerAnalysis.Uncertain(0, pcm.size)),
            )
        }
        val offset = (160_000 - pcm.size) / 2
        val input = FloatArray(160_000)
        for (index in pcm.indices) {
            input[offset + index] = pcm[index] / 32768.0f
        }
        try {
            OnnxTensor.createTensor(
                env,
                FloatBuffer.wrap(input),
                longArrayOf(1, 1, 160_000L),
            ).use { tensor ->
                session.run(mapOf("x" to tensor)).use { outputs ->
                    @Suppress("UNCHECKED_CAST")
                    val rows = (outputs.get(0).value as Array<Array<FloatArray>>)[0]
                    try {
                        // The rows are zeroed once decode returns, so the returned Segmentation
                        // must not hold references to them.
                        return WeSpeakerSegmentationPolicy.decode(rows, offset, pcm.size)
                    } finally {
                        // Clears the model output rows after decoding.
                        for (row in rows) {
                            row.fill(0f)
                        }
                    }
                }
            }
        } finally {
            // Clears the copied audio once inference is done.
            input.fill(0f)
        }
    }

    @Synchronized
    override fun close() {
        session.close()
    }

    companion object {
        const val SHA256 =
            "220ad67ca923bef2fa91f2390c786097bf305bceb5e261d4af67b38e938e1079"
    }
}
