/*
 * Receives SpeechRecognizer callbacks for one transcription pass and forwards them to
 * VoiceNightBatch. Readiness releases the ready latch. Partial results only stamp lastText with
 * elapsedRealtime. Final and segment results go to transcribeResult with from, finals and written.
 * Results, the end of a segmented session and errors each call transcribeEnd with a reason string.
 * The latches, counters and reason are shared with the code that built the listener.
 */
package com.alvabex

import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

class VoiceNightBatchListener(
    private val ready: CountDownLatch,
    private val inputDone: AtomicBoolean,
    private val reason: AtomicReference<String>,
    private val recognizer: Ref.ObjectRef<*>,
    private val done: CountDownLatch,
    private val from: Int,
    private val finals: MutableList<VoiceNightBatch.Final>,
    private val written: AtomicLong,
    private val lastText: AtomicLong
) : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            ready.countDown()
        }

        override fun onBeginningOfSpeech() = Unit

        override fun onRmsChanged(rmsdB: Float) = Unit

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() = Unit

        /**
         * Partial text is not kept; only its arrival time is recorded.
         */
        override fun onPartialResults(p: Bundle?) {
            lastText.set(SystemClock.elapsedRealtime())
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        /**
         * Full results are stored before the pass is ended with "results". Segmented sessions end
         * instead through onEndOfSegmentedSession.
         */
        override fun onResults(results: Bundle?) {
            VoiceNightBatch.transcribeResult(from, finals, written, lastText, results)
            VoiceNightBatch.transcribeEnd(reason, recognizer, ready, done, "results")
        }

        override fun onSegmentResults(segmentResults: Bundle) {
            VoiceNightBatch.transcribeResult(from, finals, written, lastText, segmentResults)
        }

        override fun onEndOfSegmentedSession() {
            VoiceNightBatch.transcribeEnd(reason, recognizer, ready, done, "segmented-end")
        }

        /**
         * Any other code, or any code that arrives before inputDone is set, yields "error:"
         * followed by the numeric code.
         */
        override fun onError(error: Int) {
            VoiceNightBatch.transcribeEnd(
                reason, recognizer, ready, done,
                // 输入已喂完后收到的 NO_MATCH/SPEECH_TIMEOUT 视作正常收尾，归为"eof"
                if (inputDone.get() && error in listOf(
                        SpeechRecognizer.ERROR_NO_MATCH,
                        SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                    )
                ) "eof" else "error:$error"
            )
        }
    }
