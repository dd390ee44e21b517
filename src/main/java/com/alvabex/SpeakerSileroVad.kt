/*
 * Runs a Silero voice-activity model through ONNX Runtime over 16-bit PCM. Samples are buffered
 * into 512-sample frames, each prefixed with the last 64 samples of the previous frame, and the
 * model's recurrent state is carried across calls. Per-frame probabilities above the threshold
 * feed SpeakerVadState, whose speaking flag is returned in Result together with the voiced sample
 * count and the peak probability. If the model fails to load or a run throws, process returns a
 * Result marked unavailable. After close, process keeps returning unavailable.
 */
package com.alvabex

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.util.Log

import java.io.Closeable
import kotlin.math.sqrt

class SpeakerSileroVad(context: Context) : Closeable {
    /**
     * available false with maxProbability -1 means this call produced no model output;
     * voicedSamples counts only samples in frames above the threshold.
     */
    data class Result(
        val available: Boolean,
        val speaking: Boolean,
        val voicedSamples: Int,
        val maxProbability: Float,
    )

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private var session: OrtSession? = loadSession(context)
    /**
     * Recurrent state shaped 2×1×128, overwritten after each successful run and zeroed by reset.
     */
    private var state = Array(2) { Array(1) { FloatArray(128) } }
    /**
     * Last 64 samples of the previously completed frame, prepended to the next frame's model
     * input.
     */
    private var context = FloatArray(CONTEXT_SAMPLES)
    private val frame = FloatArray(FRAME_SAMPLES)
    /**
     * Samples already buffered in frame, kept across process calls so frames can span chunks.
     */
    private var pendingSize = 0
    private val vadState = SpeakerVadState()
    private var inferenceErrors = 0
    private var loggedProbabilities = 0

    private fun loadSession(context: Context): OrtSession? = try {
        val bytes = context.assets.open(MODEL_ASSET).use { input -> input.readBytes() }
        OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(1)
            // Idle intra-op threads stop busy-waiting instead of spinning between runs.
            options.addConfigEntry("session.intra_op.allow_spinning", "0")
            env.createSession(bytes, options)
        }.also {
            Log.i(TAG, "화자구간 Silero VAD 로드 완료 (p>0.25, on=3, off=10)")
        }
    } catch (error: Exception) {
        Log.e(TAG, "Silero 로드 실패 — 화자구간은 진폭 방식으로 폴백", error)
        null
    }

    fun process(pcm: ShortArray, count: Int): Result {
        if (session == null) return Result(false, false, 0, -1f)
        var offset = 0
        var maxProbability = 0f
        var voiced = 0
        while (offset < count) {
            // Example: with pendingSize 400 and count 300, 112 samples complete the frame and the
            // remaining 188 start the next one.
            val copied = minOf(FRAME_SAMPLES - pendingSize, count - offset)
            // Scales signed 16-bit samples into the range -1 to just under 1.
            for (i in 0 until copied) frame[pendingSize + i] = pcm[offset + i] / 32768.0f
            pendingSize += copied
            offset += copied
            if (pendingSize == FRAME_SAMPLES) {
                val probability = processFrame(frame)
                pendingSize = 0
                // A failed frame aborts the whole call: its samples are dropped and the rest of
                // pcm is not buffered.
                if (probability == null) return Result(false, false, 0, -1f)
                maxProbability = maxOf(maxProbability, probability)
                val isSpeech = probability > SpeakerVadState.PROBABILITY_THRESHOLD
                if (isSpeech) voiced += FRAME_SAMPLES
                vadState.update(isSpeech)
            }
        }
        // If no frame completed in this call, voiced and maxProbability stay 0 and speaking is
        // unchanged.
        return Result(true, vadState.speaking, voiced, maxProbability)
    }

    private fun processFrame(frame: FloatArray): Float? {
        // Quiet frames outside speech skip inference; only the context tail is kept.
        if (!vadState.speaking && rms(frame) < SILENCE_RMS_SKIP) {
            // The skipped frame still becomes the next context, so later input stays continuous.
            // The returned 0 counts as non-speech, and state does not advance.
            frame.copyInto(context, 0, FRAME_SAMPLES - CONTEXT_SAMPLES, FRAME_SAMPLES)
            return 0f
        }
        val s = session ?: return null
        var audioTensor: OnnxTensor? = null
        var stateTensor: OnnxTensor? = null
        var rateTensor: OnnxTensor? = null
        var output: OrtSession.Result? = null
        return try {
            // Model input is 1×576: 64 context samples followed by the 512-sample frame.
            val chunk = Array(1) { FloatArray(CONTEXT_SAMPLES + FRAME_SAMPLES) }
            context.copyInto(chunk[0], 0, 0, CONTEXT_SAMPLES)
            frame.copyInto(chunk[0], CONTEXT_SAMPLES, 0, FRAME_SAMPLES)
            frame.copyInto(context, 0, FRAME_SAMPLES - CONTEXT_SAMPLES, FRAME_SAMPLES)
            val audio = OnnxTensor.createTensor(env, chunk)
            audioTensor = audio
            val recurrent = OnnxTensor.createTensor(env, state)
            stateTensor = recurrent
            val rate = OnnxTensor.createTensor(env, SAMPLE_RATE.toLong())
            rateTensor = rate
            val inputs = mapOf("input" to audio, "state" to recurrent, "sr" to rate)
            val result = s.run(inputs)
            output = result
            @Suppress("UNCHECKED_CAST")
            val probability = (result[0].value as Array<FloatArray>)[0][0]
            @Suppress("UNCHECKED_CAST")
            val newState = result[1].value as Array<Array<FloatArray>>
            for (i in newState.indices) {
                for (j in newState[i].indices) {
                    newState[i][j].copyInto(state[i][j])
                }
            }
            // Cleared on success, so the counter in the error log reflects consecutive failures.
            inferenceErrors = 0
            if (loggedProbabilities < 3) {
                Log.i(TAG, "초기 frame#$loggedProbabilities prob=$probability")
                loggedProbabilities += 1
            }
            probability
        } catch (error: Exception) {
            Log.e(TAG, "Silero 추론 실패 #${++inferenceErrors} — 현재 청크 진폭 폴백", error)
            null
        } finally {
            // Each resource is closed in its own try so one failing close cannot skip the others.
            try {
                output?.close()
            } catch (ignored: Exception) {}
            try {
                audioTensor?.close()
            } catch (ignored: Exception) {}
            try {
                stateTensor?.close()
            } catch (ignored: Exception) {}
            try {
                rateTensor?.close()
            } catch (ignored: Exception) {}
        }
    }

    private fun rms(frame: FloatArray): Float {
        var sum = 0.0f
        for (value in frame) sum += value * value
        // Example: a constant amplitude of 0.003 gives an RMS of exactly 0.003, which is not below
        // SILENCE_RMS_SKIP, so inference runs.
        return sqrt(sum / frame.size)
    }

    fun reset() {
        for (first in state) for (second in first) second.fill(0f)
        context.fill(0f)
        frame.fill(0f)
        pendingSize = 0
        vadState.reset()
        inferenceErrors = 0
        loggedProbabilities = 0
    }

    override fun close() {
        try {
            session?.close()
        } catch (ignored: Exception) {}
        // A null session makes every later process call return unavailable.
        session = null
        reset()
    }

    companion object {
        private const val TAG = "SpeakerSileroVAD"
        private const val MODEL_ASSET = "silero_vad.onnx"
        private const val SAMPLE_RATE = 16_000
        private const val FRAME_SAMPLES = 512
        private const val CONTEXT_SAMPLES = 64
        private const val SILENCE_RMS_SKIP = 0.003f
    }
}
