package com.alvabex.start

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Plays the on-device speech service for a recognizer fed through a pipe, once [answer] is set:
 * when the app starts listening it is ready, reads the audio until the app stops feeding it, then answers one segment
 * result (the text [answer] gives for the samples heard, none for null) and ends the segmented
 * session.
 */
object OsSpeech {
    @Volatile
    var answer: ((ShortArray) -> String?)? = null
    private var served: SpeechRecognizer? = null

    fun serve(): Boolean {
        val answer = answer ?: return false
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return false
        val shadow = shadowOf(recognizer)
        val intent = shadow.lastRecognizerIntent ?: return false
        if (recognizer === served || shadow.isDestroyed) return false
        served = recognizer
        @Suppress("DEPRECATION")
        val source = intent.getParcelableExtra<ParcelFileDescriptor>(RecognizerIntent.EXTRA_AUDIO_SOURCE) ?: return false
        shadow.triggerOnReadyForSpeech(Bundle())
        val main = Handler(Looper.getMainLooper())
        Thread({
            // Robolectric's pipe is a file, so its end shows only as a second with nothing new.
            val bytes = ByteArrayOutputStream()
            runCatching {
                val input = FileInputStream(source.fileDescriptor)
                val buf = ByteArray(8192)
                var quiet = 0
                while (quiet < 50 && !shadow.isDestroyed) {
                    val n = input.read(buf)
                    if (n > 0) { bytes.write(buf, 0, n); quiet = 0 } else { quiet++; Thread.sleep(20) }
                }
            }
            val pcm = ShortArray(bytes.size() / 2).also { ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
            val text = answer(pcm)
            main.post {
                if (shadow.isDestroyed) return@post
                if (text != null) {
                    shadow.triggerOnSegmentResults(Bundle().apply {
                        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
                    })
                }
                if (!shadow.isDestroyed) shadow.triggerOnEndOfSegmentedSession()
            }
        }, "OsSpeech").apply { isDaemon = true }.start()
        return true
    }
}
