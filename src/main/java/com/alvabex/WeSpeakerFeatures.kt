/*
 * Turns 16-bit PCM into log mel filterbank features, 80 per frame, with each bin's mean over the
 * utterance subtracted. The constructor builds a Hamming window and a triangular mel weight matrix
 * once. compute cuts the PCM into 400-sample frames every 160 samples, then removes each frame's
 * mean, pre-emphasizes, windows and zero-pads it into a 512-point FFT. It then sums the weighted
 * power per mel bin. Output stores values row-major, at frame * BINS + bin.
 */
package com.alvabex

import java.util.Arrays
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.sin

class WeSpeakerFeatures {
    data class Output(val frames: Int, val values: FloatArray)
    private val window = DoubleArray(WINDOW) { 0.54 - 0.46 * cos(2.0 * PI * it / (WINDOW - 1)) }
    private val weights = Array(BINS) { DoubleArray(FFT / 2) }

    init {
        // Triangular mel filterbank between 20 Hz and 8 kHz
        val start = mel(20.0); val end = mel(8000.0)
        // Splitting the mel range into BINS + 1 steps gives BINS + 2 edge points, so triangle
        // index runs from start + index * width to start + (index + 2) * width, and the last
        // triangle ends exactly at 8 kHz.
        val width = (end - start) / (BINS + 1)
        for (index in 0 until BINS) {
            val s = start + index * width; val c = s + width; val e = c + width
            for (bin in 0 until FFT / 2) {
                // Each FFT bin is 16000 / 512 = 31.25 Hz apart, so bins 0..255 cover 0 to 7968.75
                // Hz.
                val f = bin * SAMPLE_RATE.toDouble() / FFT
                val melValue = mel(f)
                if (melValue > s && melValue < e) {
                    // The weight rises linearly from 0 at s to 1 at c and falls back to 0 at e;
                    // bins outside (s, e) keep weight 0.
                    weights[index][bin] = if (melValue <= c) (melValue - s) / width
                    else (e - melValue) / width
                }
            }
        }
    }

    // In-place radix-2 FFT of size FFT
    private fun fft(re: DoubleArray, im: DoubleArray) {
        // Bit-reversal permutation: j tracks i with its bits reversed, so data ends up in the
        // order the butterflies below expect.
        var j = 0
        for (i in 1 until FFT) {
            var bit = FFT / 2
            // Adds one to j in reversed bit order by clearing set high bits until a clear bit is
            // found.
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            // Swapping only when i < j exchanges each pair once instead of swapping it back.
            if (i < j) { re[i] = re[j].also { re[j] = re[i] }; im[i] = im[j].also { im[j] = im[i] } }
        }
        var length = 2
        while (length <= FFT) {
            // The negative angle makes this a forward transform.
            val an = -2.0 * PI / length
            val wr = cos(an); val wi = sin(an)
            var start = 0
            while (start < FFT) {
                var cr = 1.0; var ci = 0.0
                for (k in 0 until length / 2) {
                    val a = start + k; val b = a + length / 2
                    val tr = re[b] * cr - im[b] * ci; val ti = re[b] * ci + im[b] * cr
                    re[b] = re[a] - tr; im[b] = im[a] - ti; re[a] += tr; im[a] += ti
                    // The twiddle factor advances by complex multiplication, avoiding a cos/sin
                    // call for every k.
                    val next = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = next
                }
                start += length
            }
            length = length shl 1
        }
    }

    fun compute(pcm: ShortArray): Output {
        // Needs at least one full window and at most 160,000 samples, which is 10 s at 16 kHz.
        require(pcm.size in WINDOW..MAX_SAMPLES) { "unsupported_pcm_length" }
        // For example, 16,000 samples give 1 + 15,600 / 160 = 98 frames, and any tail shorter than
        // a hop is dropped.
        val frames = 1 + (pcm.size - WINDOW) / HOP
        val out = FloatArray(frames * BINS); val mean = DoubleArray(BINS)
        val frame = DoubleArray(WINDOW); val re = DoubleArray(FFT); val im = DoubleArray(FFT)
        for (f in 0 until frames) {
            var m = 0.0
            for (i in 0 until WINDOW) { frame[i] = pcm[f * HOP + i].toDouble(); m += frame[i] }
            // Subtracts the frame mean to remove its DC offset.
            m /= WINDOW; for (i in frame.indices) frame[i] -= m
            // Pre-emphasis runs backwards so each sample uses its predecessor's value from before
            // emphasis. The first sample has no predecessor and is scaled by 1 - 0.97.
            for (i in frame.lastIndex downTo 1) frame[i] -= 0.97 * frame[i - 1]; frame[0] *= 0.03
            // fft works in place, so both arrays are cleared to make samples 400..511 zero
            // padding.
            Arrays.fill(re, 0.0); Arrays.fill(im, 0.0)
            for (i in 0 until WINDOW) re[i] = frame[i] * window[i]
            fft(re, im)
            for (b in 0 until BINS) {
                var energy = 0.0
                for (bin in 0 until FFT / 2) energy += weights[b][bin] * (re[bin] * re[bin] + im[bin] * im[bin])
                // FLOOR keeps ln finite when a bin's energy is zero, for example in digital
                // silence.
                val value = ln(max(FLOOR, energy)).toFloat(); out[f * BINS + b] = value; mean[b] += value
            }
        }
        for (b in mean.indices) mean[b] /= frames
        // Subtracting the per-bin mean makes every bin average zero over the utterance.
        for (f in 0 until frames) for (b in 0 until BINS) out[f * BINS + b] = (out[f * BINS + b] - mean[b]).toFloat()
        require(out.all { it.isFinite() }) { "nonfinite_features" }; return Output(frames, out)
    }

    companion object {
        /**
         * The mel scale in natural-log form, used only to place the filterbank edges.
         */
        private fun mel(frequency: Double): Double = 1127.0 * ln(1.0 + frequency / 700.0)
        const val SAMPLE_RATE = 16_000; private const val WINDOW = 400; private const val HOP = 160
        private const val FFT = 512; const val BINS = 80; const val MAX_SAMPLES = 160_000
        private const val FLOOR = 1.1920928955078125e-07
        const val VERSION = "wespeaker_hamming80_pcm16_v1"
    }
}
