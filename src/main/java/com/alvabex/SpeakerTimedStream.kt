/*
 * Streams timed 16 kHz mono 16-bit PCM into Android's on-device speech recognizer through a pipe
 * and turns its results into words placed in sample time. Callers push contiguous frames with
 * offer, which copies them into a bounded queue. A daemon writer thread drains that queue into the
 * pipe's write end at real-time pace, while the recognizer, started on the main looper, reads the
 * other end. Results come back through the listener, are deduplicated and handed to text with
 * sample positions taken from word timestamps. finishInput begins the drain-and-stop path; end
 * makes the stream terminal once, whether reached by a normal finish, an error or a timeout.
 */
package com.alvabex

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognitionPart
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

@TargetApi(34)
class SpeakerTimedStream(
    private val context: Context,
    private val origin: Long,
    private val active: () -> Boolean,
    private val text: (List<SpeakerWordTextRouter.Word>, String, Long) -> Unit,
    private val partial: (String) -> Unit,
    private val issue: (String) -> Unit,
    private val finished: (String) -> Unit,
    private val audioWritten: ((Long, ByteArray) -> Unit)? = null
) : AutoCloseable {
    /**
     * start is the absolute sample index of the frame's first sample; each sample is two bytes of
     * pcm.
     */
    data class Frame(val start: Long, val pcm: ByteArray)

    /**
     * Holds at most 300 frames; at the 1600-sample maximum that offer allows, this is about 30
     * seconds of audio.
     */
    private val queue = ArrayBlockingQueue<Frame>(300)
    /**
     * closed is set only by close; terminal is set once by end, and both stop the writer loop.
     */
    private val closed = AtomicBoolean(); private val terminal = AtomicBoolean()
    /**
     * accepted, written and rejected count samples (bytes / 2), not frames or bytes.
     */
    private val accepted = AtomicLong(); private val written = AtomicLong(); private val errors = AtomicLong()
    private val rejected = AtomicLong(); private val finals = AtomicLong(); private val wordCount = AtomicLong()
    private val maxQueue = AtomicLong(); private val main = Handler(Looper.getMainLooper())
    /**
     * pipe[0] is the read end handed to the recognizer as its audio source; pipe[1] is the write
     * end fed by the writer thread.
     */
    private val ready = CountDownLatch(1); private val pipe = ParcelFileDescriptor.createPipe()
    private val writer = Thread(::writeAudio, "SpeakerTimedPcm").apply { isDaemon = true }
    /**
     * Set by finishInput or close; after it, offer rejects input and the writer stops once the
     * queue is empty.
     */
    @Volatile private var ending = false
    /**
     * Latest partial text not yet superseded by a final result; finishRecognizer passes it to
     * finished.
     */
    @Volatile private var pendingPartial = ""
    /**
     * Dedup keys of recently delivered results, capped at 16 by result.
     */
    private val lastResults = ArrayDeque<String>()
    private var recognizer: SpeechRecognizer? = null

    /**
     * The recognizer is started on the main looper while the writer begins at once; the writer
     * waits on ready before writing.
     */
    init {
        main.post(::start)
        writer.start()
    }

    fun offer(start: Long, pcm: ByteArray) {
        // Late input is dropped silently and only counted, so callers can keep offering after the
        // stream stops.
        if (closed.get() || ending || terminal.get()) { rejected.addAndGet(pcm.size.toLong() / 2L); return }
        // Frames must be gap-free: with origin 1000 and one 3200-byte frame accepted (1600
        // samples), the next start must be 2600. Sizes run from 2 to 3200 bytes, 1 to 1600
        // samples.
        require(start == origin + accepted.get() && pcm.size % 2 == 0 && pcm.size in 2..<3201)
        // The copy lets the caller reuse its buffer; a full queue ends the whole stream instead of
        // dropping one frame.
        val frame = Frame(start, pcm.copyOf()); if (!queue.offer(frame)) { frame.pcm.fill(0); rejected.addAndGet(pcm.size.toLong() / 2L); fail("timed_input_queue_full"); return }
        accepted.addAndGet(pcm.size.toLong() / 2L); maxQueue.accumulateAndGet(queue.size.toLong(), LongCombiner(1))
    }

    fun finishInput() {
        // If the recognizer has not reached a terminal state within 15 seconds, onInputTimeout
        // fails the stream.
        ending = true; main.postDelayed(::onInputTimeout, 15_000)
    }

    fun isFinished() = terminal.get()

    /**
     * timedQueuedSamples counts samples accepted but not yet written to the pipe, including a
     * frame in flight.
     */
    fun stats() = mapOf(
        "timedAcceptedSamples" to accepted.get(), "timedWrittenSamples" to written.get(),
        "timedRejectedSamples" to rejected.get(), "timedQueuedSamples" to accepted.get() - written.get(),
        "timedMaxQueueChunks" to maxQueue.get(), "timedErrors" to errors.get(),
        "timedFinalSegments" to finals.get(), "timedWords" to wordCount.get(),
        "timedFinished" to if (terminal.get()) 1L else 0L
    )

    override fun close() {
        // Runs only once. Closing both pipe ends and interrupting the writer wake it from poll,
        // sleep or write, and its catch stays quiet because closed is set.
        if (!closed.compareAndSet(false, true)) return
        ending = true
        pipe.forEach { try { it.close() } catch (e: Exception) {} }
        writer.interrupt()
        while (true) queue.poll()?.let { it.pcm.fill(0) } ?: break
        // The recognizer is only touched on the main looper.
        main.post(::closeRecognizer)
    }

    private fun start() {
        // A stream closed or inactive before the recognizer starts goes straight to the terminal
        // path.
        if (closed.get() || !active()) return end()
        try {
            // A failed check throws and is caught below, which reports timed_stt_start_failed.
            check(Build.VERSION.SDK_INT >= 34 && SpeechRecognizer.isOnDeviceRecognitionAvailable(context))
            val speech = SpeechRecognizer.createOnDeviceSpeechRecognizer(context).apply {
                setRecognitionListener(object : RecognitionListener {
                    // Releases the writer so audio starts flowing only once the recognizer is
                    // listening.
                    override fun onReadyForSpeech(params: Bundle?) = ready.countDown()
                    override fun onBeginningOfSpeech() {}; override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}; override fun onEndOfSpeech() {}
                    // A final result before finishInput means the recognizer stopped on its own;
                    // it is reported but still delivered.
                    override fun onResults(results: Bundle?) { result(results); if (!ending) issue("timed_stt_ended_early"); end() }
                    override fun onSegmentResults(segmentResults: Bundle) = result(segmentResults)
                    override fun onPartialResults(partialResults: Bundle?) {
                        val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                        if (!closed.get() && active() && text.isNotBlank()) { pendingPartial = text; partial(text) }
                    }
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                    // After finishInput, no-match and speech timeout are treated as a normal end;
                    // any other error fails the stream.
                    override fun onError(error: Int) {
                        if (ending && error in setOf(
                                SpeechRecognizer.ERROR_NO_MATCH,
                                SpeechRecognizer.ERROR_SPEECH_TIMEOUT
                            )
                        ) end() else fail("timed_stt_error_$error")
                    }
                    override fun onEndOfSegmentedSession() { if (!ending) issue("timed_stt_ended_early"); end() }
                })
            }
            speech.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_REQUEST_WORD_TIMING, true)
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra("android.speech.extra.ENABLE_BIASING_DEVICE_CONTEXT", false)
                // Audio comes from the pipe rather than the microphone; the format extras below
                // must match the writer's pacing of 32000 bytes per second.
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
                putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
            })
            recognizer = speech
        } catch (e: Exception) {
            fail("timed_stt_start_failed")
        }
    }

    /**
     * Delivers the top hypothesis only; blank results and results arriving after close or
     * deactivation are ignored.
     */
    private fun result(bundle: Bundle?) {
        if (closed.get() || !active()) return
        val raw = bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()
        if (raw.isNullOrEmpty()) return
        // word timestamps are milliseconds; 16 samples per millisecond at 16 kHz
        val words = bundle?.getParcelableArrayList(
            "recognition_parts", RecognitionPart::class.java
        ).orEmpty().map { SpeakerWordTextRouter.Word(it.rawText, origin + it.timestampMillis * 16) }
        val first = words.firstOrNull()?.startSample; val last = words.lastOrNull()?.startSample
        // The key joins the first and last word positions with the text, so the same text at other
        // times is not treated as a duplicate.
        val key = "$first:$last:$raw"
        // skip results already delivered, remembering the last 16
        if (key in lastResults) return
        lastResults.addLast(key); while (lastResults.size > 16) lastResults.removeFirst(); finals.incrementAndGet(); wordCount.addAndGet(words.size.toLong()); pendingPartial = ""
        // The third argument is the later of the written position and the last word's start plus
        // one: with origin 0, written 3000 and last word at 4000, it is 4001.
        text(words, raw, maxOf(origin + written.get(), (words.lastOrNull()?.startSample ?: origin) + 1L))
    }

    private fun writeAudio() {
        try {
            // Proceeds after one second even if the recognizer never signalled ready.
            ready.await(1, TimeUnit.SECONDS)
            // The stream owns pipe[1] and closes it on exit, which signals end of audio to the
            // recognizer.
            ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { output ->
                var deadline = 0L
                while (!closed.get() && !terminal.get() && active()) {
                    // An empty poll ends the loop only after finishInput; otherwise it keeps
                    // waiting.
                    val item = queue.poll(100, TimeUnit.MILLISECONDS) ?: if (ending) break else continue
                    try {
                        // A gap between frames throws here, reaching the outer catch and failing
                        // the stream.
                        check(item.start == origin + written.get()); output.write(item.pcm); written.addAndGet(item.pcm.size.toLong() / 2L)
                        try { audioWritten?.invoke(item.start, item.pcm) } catch (e: Exception) {}
                        // pace writes to real time: 16 kHz mono 16-bit is 32000 bytes per second
                        val now = SystemClock.elapsedRealtime(); val duration = item.pcm.size * 1_000L / 32_000
                        // The first frame uses now, and each later frame is due one duration after
                        // the previous deadline. After a stall the deadline restarts from now
                        // instead of bursting: with deadline 1000, now 1300 and duration 100, it
                        // becomes 1300 and there is no sleep.
                        deadline = maxOf(deadline.takeIf { it != 0L } ?: now, now - duration) + duration
                        val sleep = deadline - now; if (sleep > 0) Thread.sleep(sleep)
                    } finally { item.pcm.fill(0) }
                }
                // After a normal drain, the pipe stays open one more second before closing.
                if (ending && !closed.get() && !terminal.get()) Thread.sleep(1_000)
            }
        } catch (e: Exception) {
            // Errors after close or end come from the pipe being closed underneath the writer and
            // are not reported.
            if (!closed.get() && !terminal.get()) fail("timed_pcm_write_failed")
        } finally {
            // Zeroes any frames left on every exit path.
            while (true) queue.poll()?.let { it.pcm.fill(0) } ?: break
        }
    }

    private fun onInputTimeout() {
        if (!terminal.get() && !closed.get()) fail("timed_eof_timeout")
    }

    private fun fail(reason: String) { errors.incrementAndGet(); issue(reason); end() }
    private fun end() {
        // Only the first caller proceeds; later calls from errors, timeouts or results do nothing.
        if (!terminal.compareAndSet(false, true)) return
        // Releasing ready and closing the write end unblock the writer, and the recognizer is
        // destroyed on the main looper.
        ready.countDown(); try { pipe[1].close() } catch (e: Exception) {}; main.post(::finishRecognizer)
    }

    private fun closeRecognizer() {
        // Unlike finishRecognizer, this cancels first and does not call finished.
        try { recognizer?.cancel(); recognizer?.destroy() } catch (e: Exception) {}; recognizer = null
    }
    private fun finishRecognizer() {
        // Hands over the pending partial text, empty if a final result already consumed it.
        try { recognizer?.destroy() } catch (e: Exception) {}; recognizer = null; finished(pendingPartial); pendingPartial = ""
    }

    /**
     * Static forwarders to the private steps. They run on the calling thread, with the same guards
     * the instance methods apply.
     */
    companion object {
        @JvmStatic
        fun closeRecognizer(stream: SpeakerTimedStream) = stream.closeRecognizer()

        @JvmStatic
        fun onInputTimeout(stream: SpeakerTimedStream) = stream.onInputTimeout()

        @JvmStatic
        fun runWriter(stream: SpeakerTimedStream) = stream.writeAudio()

        @JvmStatic
        fun startStream(stream: SpeakerTimedStream) = stream.start()

        @JvmStatic
        fun finishRecognizer(stream: SpeakerTimedStream) = stream.finishRecognizer()

        @JvmStatic
        fun max(left: Long, right: Long): Long = maxOf(left, right)
    }
}
