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
import android.speech.RecognitionPart
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AtomicFile
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.min
import org.json.JSONObject

// VoiceNightBatch, part 4 of 5: the on-device recognizer transcription, the word timing of
// results, and the writing of the heard quarantine. The other parts hold the remaining members.
object VoiceNightBatch {

    private const val TAG = "NightBatch"

    private const val SAMPLE_RATE = 16_000
    private const val EXTRA_AUDIO_SOURCE_SAMPLING_RATE = 16_000

    @Volatile private var yieldRequested = false
    @Volatile private var endCurrent: ((String) -> Unit)? = null

    class Stop(reason: String) : Exception(reason)

    class Heard(
        val finals: List<Final>,
        val written: Long,
        val reason: String,
    )
    class Final(
        val words: List<Pair<String, Long>>,
        val content: String,
        val heardAt: Long,
    )

    private fun transcribe(
        ctx: Context, pcm: ShortBuffer, pace: Double, note: (String) -> Unit, from: Int = 0,
    ): Heard {
        check(SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) { "ondevice_unavailable" }

        val main = Handler(Looper.getMainLooper())
        val done = CountDownLatch(1)
        val ready = CountDownLatch(1)
        val finals = Collections.synchronizedList(ArrayList<Final>())
        val lastProgress = AtomicLong(SystemClock.elapsedRealtime())
        val lastAbs = AtomicLong()
        val eof = AtomicBoolean()
        val end = AtomicReference("")       // first end reason wins
        val rec = Ref.ObjectRef<SpeechRecognizer?>()
        val pipe = ParcelFileDescriptor.createPipe()
        fun endOnce(reason: String) {
            // Only the first call records a reason and destroys the recognizer. It also releases
            // both latches, so neither the writer nor the waiting loop blocks.
            if (!end.compareAndSet("", reason)) return
            try { rec.element?.destroy() } catch (_: Exception) {}
            ready.countDown(); done.countDown()
        }
        fun result(b: Bundle?) {
            val text = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return
            val words = if (Build.VERSION.SDK_INT >= 34) wordTimes(b, from) else emptyList()
            // heardAt is the sample count written when the final arrived, not where its speech
            // lies.
            finals.add(Final(words, text, lastAbs.get()))
            // Every non-empty final resets the 5-minute stall clock.
            lastProgress.set(SystemClock.elapsedRealtime())
        }
        /**
         * Published before the recognizer starts, so other members can end this session through
         * endOnce.
         */
        endCurrent = ::endOnce

        main.post {
            // A yield requested before the main thread runs this ends the session without creating
            // a recognizer.
            if (yieldRequested) { endOnce("yielded"); return@post }
            try {
                val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                rec.element = r
                r.setRecognitionListener(object : android.speech.RecognitionListener {
                    override fun onEndOfSpeech() {}
                    override fun onResults(b: Bundle?) {}
                    override fun onSegmentResults(b: Bundle) {
                        result(b)
                    }
                    override fun onEndOfSegmentedSession() {
                        endOnce(if (eof.get()) "eof" else "session_end")
                    }
                    override fun onPartialResults(b: Bundle) {}
                    override fun onError(error: Int) {
                        endOnce("error_$error")
                    }
                    override fun onReadyForSpeech(p: Bundle?) { ready.countDown() }
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    if (Build.VERSION.SDK_INT >= 34) {
                        putExtra(RecognizerIntent.EXTRA_REQUEST_WORD_TIMING, true)
                    }
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    putExtra(RecognizerIntent.EXTRA_ENABLE_BIASING_DEVICE_CONTEXT, false)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, EXTRA_AUDIO_SOURCE_SAMPLING_RATE)
                    putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE)
                })
            } catch (e: Exception) { endOnce("start_failed:${e.javaClass.simpleName}") }
        }

        // feeds the PCM into the pipe at `pace` times real time
        val writer = Thread({
            val out = try {
                // The result of the wait is ignored: after at most 5 seconds writing starts
                // whether or not onReadyForSpeech came.
                ready.await(5, TimeUnit.SECONDS)
                // Closing this stream when `use` ends closes the write end, which gives the
                // recognizer end of input.
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            } catch (e: Exception) {
                Log.e(TAG, "writer: ${e.message}"); return@Thread
            }
            try {
                out.use {
                    // One chunk is 1600 mono samples of 2 bytes each, which is 100 ms at 16 kHz.
                    val buf = ByteArray(1600 * 2)
                    val start = SystemClock.elapsedRealtime()
                    var i = from
                    while (i < pcm.limit() && done.count > 0) {
                        val n = min(1600, pcm.limit() - i)
                        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            .put(pcm.duplicate().apply { position(i); limit(i + n) })
                        it.write(buf, 0, n * 2)
                        i += n
                        lastAbs.set(i.toLong())
                        // Samples divided by 16 gives milliseconds at 16 kHz, so chunk pacing
                        // follows audio time. At pace 2.0 each 1600-sample chunk (100 ms) is due
                        // 50 ms after the previous one.
                        val due = start + ((i - from) / 16.0 / pace).toLong()
                        val sleep = due - SystemClock.elapsedRealtime()
                        if (sleep > 0) Thread.sleep(sleep)
                    }
                    Arrays.fill(buf, 0)
                    // This is set only when the whole buffer was written. A feed cut short by the
                    // session ending leaves it false, so onEndOfSegmentedSession reports
                    // "session_end".
                    if (i >= pcm.limit()) eof.set(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "writer: ${e.message}")
            }
        }, "NightBatchPcm").apply { isDaemon = true; start() }

        var stopped: Stop? = null
        try {
            var eofTicks = 0
            while (!done.await(1, TimeUnit.SECONDS)) {
                // once the whole file is written, the recognizer gets about a minute to finish
                if (eof.get()) {
                    eofTicks++
                    if (eofTicks > 60) main.post { endOnce("eof_timeout") }
                    continue
                }
                // no final for 5 minutes
                if (stopped == null && SystemClock.elapsedRealtime() - lastProgress.get() > 300_000) {
                    stopped = Stop("no_text_for_5min at=${lastAbs.get() / SAMPLE_RATE}s of ${pcm.limit() / SAMPLE_RATE}s finals=${finals.size}")
                    main.post { endOnce("no_text") }
                }
            }
            writer.join(3000)
        } finally {
            try { pipe[0].close() } catch (_: Exception) {}
            writer.interrupt()
        }
        endCurrent = null
        note("recognizer end=${end.get()} written=${lastAbs.get() / SAMPLE_RATE}s finals=${finals.size} timedWords=${finals.sumOf { it.words.size }}")
        /**
         * A yield is reported ahead of a recorded stall.
         */
        if (end.get() == "yielded") throw Stop("yielded")
        stopped?.let { throw it }
        // a stalled, failed or never-started recognizer fails the pass
        if (end.get() == "eof_timeout" || end.get().startsWith("error") || end.get().startsWith("start_failed")) {
            throw Stop("recognizer_${end.get()} at=${lastAbs.get() / SAMPLE_RATE}s of ${pcm.limit() / SAMPLE_RATE}s")
        }
        return Heard(finals.toList(), lastAbs.get(), end.get())
    }

    /** Word start times as sample positions in the 16 kHz file: the recognizer's millisecond
     * timestamps count from where this window began (`from`). */
    @TargetApi(34)
    private fun wordTimes(b: Bundle?, from: Int): List<Pair<String, Long>> {
        val parts = b?.getParcelableArrayList("recognition_parts", RecognitionPart::class.java)
            ?: return emptyList()
        return parts.map {
            // Each millisecond is 16 samples: with from=32000 and 1500 ms, the word starts at
            // 32000 + 24000 = 56000 (3.5 s).
            it.rawText to from + it.timestampMillis * (SAMPLE_RATE / 1000)
        }
    }

    // ─── heard quarantine ────────────────────────────────────────────────────────

    /** Writes the night pass's finals to the day's quarantine file, unless that file already holds
     * lines that are not from the night pass. */
    private fun writeHeardQuarantine(ctx: Context, day: String, old: File): String {
        val heardFile = VoicePipeSttService.quarantineFile(ctx, day)
        // Lines that fail to parse or have blank text are dropped, and the rest are ordered by
        // "at".
        val finalLines = (if (old.isFile) old.readLines() else emptyList())
            .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull()?.takeIf { it.optString("text").isNotBlank() } }
            .sortedBy { it.optLong("at") }
        // With nothing to write, the quarantine file is left untouched.
        if (finalLines.isEmpty()) return "none"
        val heardLines = finalLines.joinToString("", transform = ::heardQuarantineLine)
        return synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val current = if (heardFile.isFile) heardFile.readLines() else emptyList()
            // Any non-blank line that is unparseable or not marked "night" counts as live and
            // keeps the file. A night-only file is replaced whole.
            if (current.any { it.isNotBlank() && runCatching { JSONObject(it).optString("source") != "night" }.getOrDefault(true) }) {
                "kept_live"
            } else {
                heardFile.parentFile?.let { check(it.isDirectory || it.mkdirs()) }
                // AtomicFile lets readers see either the old or the complete new file. failWrite
                // discards the partial write before the error is rethrown.
                val atomic = AtomicFile(heardFile)
                val stream = atomic.startWrite()
                try {
                    stream.write(heardLines.toByteArray(Charsets.UTF_8))
                    atomic.finishWrite(stream)
                } catch (e: Exception) {
                    atomic.failWrite(stream)
                    throw e
                }
                "wrote_${finalLines.size}"
            }
        }
    }

    /**
     * A missing "at" becomes a "ts" of 0.
     */
    private fun heardQuarantineLine(it: JSONObject) = JSONObject()
        .put("ts", it.optLong("at"))
        .put("text", it.optString("text").trim())
        .put("source", "night")
        .toString() + "\n"
}
