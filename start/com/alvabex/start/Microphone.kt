package com.alvabex.start

import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays the microphone: every AudioRecord started from now on reads the given 16 kHz samples over
 * and over, at the pace a real microphone delivers them.
 */
object Microphone {
    private const val RATE = 16_000

    fun play(samples: ShortArray) {
        ShadowAudioRecord.setSourceProvider {
            val started = System.nanoTime()
            var position = 0L
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) data[offset + i] = samples[((position + i) % samples.size).toInt()]
                    position += size
                    val dueNs = started + position * 1_000_000_000L / RATE
                    val waitMs = (dueNs - System.nanoTime()) / 1_000_000
                    if (waitMs > 0) Thread.sleep(waitMs)
                    return size
                }
            }
        }
    }

    fun off() = ShadowAudioRecord.clearSource()

    /** The runner's step `mic TEXT...` or `mic off`. */
    fun step(words: List<String>): String {
        if (words == listOf("off")) {
            off()
            return "microphone off"
        }
        play(speech(words.joinToString(" ")))
        return "microphone says ${words.joinToString(" ")}"
    }

    /** Speech that espeak-ng makes from text, at 16 kHz. */
    fun speech(text: String, voice: String = "ko"): ShortArray {
        val wav = File.createTempFile("speech", ".wav")
        try {
            val done = ProcessBuilder("espeak-ng", "-v", voice, "-w", wav.path, text).inheritIO().start().waitFor()
            check(done == 0) { "espeak-ng exited $done" }
            return resample(wav.readBytes())
        } finally {
            wav.delete()
        }
    }

    // A mono 16-bit WAV's data chunk, linearly resampled to 16 kHz.
    private fun resample(wav: ByteArray): ShortArray {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val rate = b.getInt(24)
        var at = 12
        while (String(wav, at, 4) != "data") at += 8 + b.getInt(at + 4)
        val count = b.getInt(at + 4) / 2
        val input = ShortArray(count) { b.getShort(at + 8 + 2 * it) }
        return ShortArray((count.toLong() * RATE / rate).toInt()) {
            val x = it.toDouble() * rate / RATE
            val i = x.toInt().coerceAtMost(count - 2)
            val f = x - i
            (input[i] * (1 - f) + input[i + 1] * f).toInt().toShort()
        }
    }
}
