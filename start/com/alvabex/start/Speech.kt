package com.alvabex.start

import android.os.Bundle
import android.speech.SpeechRecognizer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.ByteArrayOutputStream

/**
 * Plays the OS around the microphone and the speech service: Robolectric's audio source serves
 * speech spoken by espeak-ng (16 kHz mono PCM16, in real time, then silence), and the latest
 * platform recognizer gets the results and errors the speech service would send.
 */
object Speech {
    /** espeak-ng's speech of text, resampled from its 22,050 Hz to 16 kHz. */
    fun spoken(text: String, voice: String = "ko"): ShortArray {
        val process = ProcessBuilder("espeak-ng", "-v", voice, "--stdout", text).start()
        val wav = process.inputStream.readBytes()
        check(process.waitFor() == 0) { "espeak-ng failed" }
        val rate = (wav[24].toInt() and 0xff) or ((wav[25].toInt() and 0xff) shl 8) or ((wav[26].toInt() and 0xff) shl 16)
        var at = 12
        while (String(wav, at, 4) != "data") at += 8 + ((wav[at + 4].toInt() and 0xff) or ((wav[at + 5].toInt() and 0xff) shl 8) or ((wav[at + 6].toInt() and 0xff) shl 16))
        val n = (wav.size - at - 8) / 2
        val src = ShortArray(n) { ((wav[at + 8 + 2 * it].toInt() and 0xff) or (wav[at + 9 + 2 * it].toInt() shl 8)).toShort() }
        return ShortArray((n.toLong() * 16_000 / rate).toInt()) { src[(it.toLong() * rate / 16_000).toInt().coerceAtMost(n - 1)] }
    }

    /** Every AudioRecord from now on reads these samples at 16 kHz, then silence. */
    fun play(samples: ShortArray) {
        // Robolectric asks for the source on every read: each AudioRecord keeps its own.
        val sources = java.util.WeakHashMap<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record ->
            synchronized(sources) { sources.getOrPut(record) { source(samples) } }
        }
    }

    private fun source(samples: ShortArray): ShadowAudioRecord.AudioRecordSource {
        var pos = 0
        val started = System.nanoTime()
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                val due = started + (pos + sizeInShorts) * 62_500L
                val wait = (due - System.nanoTime()) / 1_000_000
                if (wait > 0) Thread.sleep(wait)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (pos + i < samples.size) samples[pos + i] else 0
                pos += sizeInShorts
                return sizeInShorts
            }
        }
    }

    /** The recognizer the app started last, as the speech service sees it. */
    fun recognizer(): ShadowSpeechRecognizer = shadowOf(checkNotNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer()) { "no recognizer" })

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /** The speech service's answer: `partial TEXT`, `final TEXT` or `error CODE`. */
    fun answer(kind: String, arg: String) {
        val r = recognizer()
        when (kind) {
            "partial" -> r.triggerOnPartialResults(results(arg))
            "final" -> r.triggerOnResults(results(arg))
            "error" -> r.triggerOnError(arg.toInt())
            else -> error("unknown stt answer $kind")
        }
    }
}
