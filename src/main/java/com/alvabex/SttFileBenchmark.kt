/*
 * Transcribes one WAV file on a background daemon thread and records when each final text arrived,
 * for comparing recognizers. The file is parsed into raw PCM and fed through a pipe, in 100 ms
 * writes paced against real time, to either the ML Kit SpeechRecognizer2 stream or the platform
 * on-device SpeechRecognizer. The feeding thread keeps a shared byte counter (`written`), and
 * every final text is stamped with that counter, so each text shows how much audio had been
 * delivered when it came. Results and timings go into a text file and a JSON file next to each
 * other; errors become an "end" value in the JSON rather than propagating.
 */
package com.alvabex

import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import app.speech.recognition.CompletedResponse
import app.speech.recognition.ErrorResponse
import app.speech.recognition.FinalTextResponse
import app.speech.recognition.PartialTextResponse
import app.speech.recognition.RecognitionRequest
import app.speech.recognition.SpeechRecognizer2
import com.google.android.gms.internal.mlkit_genai_speech.zzaeb
import com.google.android.gms.internal.mlkit_genai_speech.zzhk
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import options.RecognizerOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * Transcribes one 16 kHz mono 16-bit WAV with a named engine and writes what was heard beside it in
 * dir: `<name>.<engine>.txt` (one final text a line) and `<name>.<engine>.json` (the timings).
 * "mlkit" is the ML Kit recognizer; any other engine is the platform's on-device recognizer fed
 * through a pipe, as the night pass feeds it. The audio goes in at pace times real time (0 or less:
 * as fast as the recognizer reads).
 */
object SttFileBenchmark {
    private const val TAG = "SttFileBenchmark"

    /** 16 kHz mono 16-bit: 32 bytes a millisecond. */
    private const val BYTES_PER_MS = 32

    /** A final text, the audio written when it came (ms) and the time since the start (ms). */
    private class Heard(val text: String, val audioMs: Long, val elapsedMs: Long)

    /**
     * Returns at once. The work runs on a daemon thread named TAG, so nothing waits on it, and its
     * outcome shows only in the files it writes and the log.
     */
    fun start(context: Context, engine: String, file: File, dir: File, pace: Double) {
        Thread({ run(context, engine, file, dir, pace) }, TAG).apply { isDaemon = true; start() }
    }

    /**
     * All durations are measured from `started` on the elapsed-realtime clock, which is also the
     * base for each Heard.elapsedMs; startedAtMs is the one wall-clock value.
     */
    private fun run(context: Context, engine: String, file: File, dir: File, pace: Double) {
        val started = SystemClock.elapsedRealtime()
        // Synchronized because the platform recognizer's callbacks add to it on the main thread
        // while this thread later reads it.
        val heard = Collections.synchronizedList(ArrayList<Heard>())
        val result = JSONObject().put("file", file.name).put("engine", engine).put("pace", pace)
            .put("startedAtMs", System.currentTimeMillis())
        try {
            val pcm = pcm(file)
            // Whole milliseconds of audio: a 10 s file has 320,000 bytes of PCM, which gives
            // 10000.
            result.put("audioMs", pcm.size / BYTES_PER_MS)
            // Bytes handed to the pipe so far, set by the feed thread after each write and read by
            // whichever thread records a final text.
            val written = AtomicLong()
            // Any engine name other than exactly "mlkit" takes the platform path.
            val end = if (engine == "mlkit") mlkit(pcm, pace, started, written, heard)
                else platform(context, pcm, pace, started, written, heard)
            // writtenMs can end below audioMs when the feed stopped early, for example after the
            // reader closed its end of the pipe.
            result.put("end", end).put("writtenMs", written.get() / BYTES_PER_MS)
        } catch (e: Exception) {
            // Falls back to the class name when the exception has no message; the timing fields
            // below are still added, so a failed run still writes both files.
            result.put("end", "failed").put("error", e.message ?: e.javaClass.simpleName)
        }
        // firstTextMs becomes JSON null when nothing was heard.
        result.put("elapsedMs", SystemClock.elapsedRealtime() - started)
            .put("firstTextMs", heard.firstOrNull()?.elapsedMs ?: JSONObject.NULL)
            .put("finals", JSONArray(heard.map {
                JSONObject().put("text", it.text).put("audioMs", it.audioMs).put("elapsedMs", it.elapsedMs)
            }))
        // For "talk.wav" with engine "mlkit" the stem is "talk.mlkit".
        val stem = "${file.nameWithoutExtension}.$engine"
        try {
            // Writes an empty file when nothing was heard.
            File(dir, "$stem.txt").writeText(heard.joinToString("") { it.text + "\n" })
            File(dir, "$stem.json").writeText(result.toString(2))
            Log.i(TAG, "$stem: end=${result.optString("end")} finals=${heard.size}")
        } catch (e: Exception) {
            // A failure to write the results is only logged; the run has no other way to report
            // it.
            Log.e(TAG, "bench result not written", e)
        }
    }

    /** The PCM of a 16 kHz mono 16-bit WAV: its fmt chunk is checked and its data chunk returned. */
    private fun pcm(file: File): ByteArray {
        // The whole file is read into memory; the buffer's backing array is later sliced directly
        // for the returned PCM.
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // Needs at least the 12-byte header and checks the two header words at offsets 0 and 8;
        // otherwise require throws IllegalArgumentException "not_wav", which run records as a
        // failure.
        require(wav.remaining() >= 12 && wav.getInt(0) == 0x46464952 && wav.getInt(8) == 0x45564157) { "not_wav" }
        // Chunks start right after the 12-byte header; each has an 8-byte header (id,
        // little-endian size) followed by its body.
        var at = 12
        var format = false
        while (at + 8 <= wav.limit()) {
            val id = wav.getInt(at)
            val size = wav.getInt(at + 4)
            val body = at + 8
            // A size that reads as negative, or a body that runs past the end of the file, stops
            // parsing with "wav_truncated" instead of reading out of bounds.
            require(size >= 0 && body + size <= wav.limit()) { "wav_truncated" }
            // "fmt ": PCM (1), one channel, 16000 Hz, 16 bits.
            if (id == 0x20746d66) {
                // Reads fields at body offsets 0 (format tag), 2 (channels), 4 (sample rate) and
                // 14 (bits per sample). A later fmt chunk overwrites the flag, and a data chunk
                // met before any fmt chunk fails because the flag is still false.
                format = wav.getShort(body).toInt() == 1 && wav.getShort(body + 2).toInt() == 1 &&
                    wav.getInt(body + 4) == 16_000 && wav.getShort(body + 14).toInt() == 16
            }
            // "data"
            if (id == 0x61746164) {
                require(format) { "wav_not_16khz_mono_pcm16" }
                // An odd trailing byte is dropped so only whole 16-bit samples remain: a size of
                // 32001 returns 32000 bytes.
                return wav.array().copyOfRange(body, body + size - size % 2)
            }
            // Odd-sized chunks are followed by one pad byte: a 5-byte chunk at offset 12 has its
            // body at 20 and the next chunk at 26.
            at = body + size + size % 2
        }
        // Reached when the chunks run out without a data chunk.
        throw IllegalArgumentException("wav_without_data")
    }

    /** Writes pcm into the pipe's write end in 100 ms chunks at pace times real time, then closes it. */
    private fun feed(out: ParcelFileDescriptor, pcm: ByteArray, pace: Double, written: AtomicLong) = Thread({
        try {
            // When `use` ends, the auto-close stream closes the write end, and that close is what
            // gives the reading recognizer its end of input.
            ParcelFileDescriptor.AutoCloseOutputStream(out).use { stream ->
                val start = SystemClock.elapsedRealtime()
                var at = 0
                while (at < pcm.size) {
                    // 3200 bytes is 100 ms; the last write takes whatever is left.
                    val n = minOf(100 * BYTES_PER_MS, pcm.size - at)
                    stream.write(pcm, at, n)
                    at += n
                    written.set(at.toLong())
                    if (pace > 0) {
                        // The due time for `at` bytes is start + at/32/pace ms. With pace 2, the
                        // first 3200 bytes (100 ms of audio) are due 50 ms after start. It sleeps
                        // only when ahead, so a write that blocked on a full pipe is caught up by
                        // skipping sleeps. With pace 0 or less, the speed is set only by how fast
                        // the reader drains the pipe.
                        val sleep = start + (at / BYTES_PER_MS / pace).toLong() - SystemClock.elapsedRealtime()
                        if (sleep > 0) Thread.sleep(sleep)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as the reader closing its end, ends feeding with a warning;
            // `written` keeps the last count.
            Log.w(TAG, "feed ended: ${e.message}")
        }
    }, "SttFileBenchmarkPcm").apply { isDaemon = true; start() }

    private fun platform(
        ctx: Context, pcm: ByteArray, pace: Double, started: Long, written: AtomicLong, heard: MutableList<Heard>,
    ): String {
        // Returns without creating a pipe or feeding, so writtenMs stays 0.
        if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) return "ondevice_unavailable"
        // SpeechRecognizer is created, driven and destroyed only through posts to the main looper.
        val main = Handler(Looper.getMainLooper())
        val pipe = ParcelFileDescriptor.createPipe()
        // An empty string means not yet finished. finish sets the first reason through
        // compareAndSet and releases the latch once; later reasons are dropped.
        val end = AtomicReference("")
        val done = CountDownLatch(1)
        // Set on the main thread when the recognizer is created, and read on the main thread again
        // for destroy; null if creation threw.
        val recognizer = AtomicReference<SpeechRecognizer?>()
        fun finish(reason: String) { if (end.compareAndSet("", reason)) done.countDown() }
        fun heardIn(b: Bundle?) {
            // Takes the first alternative, trimmed; an absent bundle or blank text adds nothing.
            val text = b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
            if (text.isNotEmpty()) heard.add(Heard(text, written.get() / BYTES_PER_MS, SystemClock.elapsedRealtime() - started))
        }
        // Runs asynchronously on the main thread, so the feed below may start first; its writes
        // block once the pipe buffer fills, until the recognizer reads.
        main.post {
            try {
                val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                recognizer.set(r)
                r.setRecognitionListener(object : RecognitionListener {
                    override fun onSegmentResults(b: Bundle) = heardIn(b)
                    // The final bundle is recorded before finishing, so its text is in `heard`
                    // when await returns.
                    override fun onResults(b: Bundle?) { heardIn(b); finish("results") }
                    override fun onEndOfSegmentedSession() = finish("eof")
                    // Becomes a reason such as "error_7".
                    override fun onError(error: Int) = finish("error_$error")
                    override fun onReadyForSpeech(p: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(b: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                // Reads 16 kHz mono PCM16 from the pipe's read end. The session is segmented by
                // the audio source, so texts arrive through onSegmentResults and the end is
                // reported through onEndOfSegmentedSession.
                r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR")
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE, pipe[0])
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16_000)
                    .putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION, RecognizerIntent.EXTRA_AUDIO_SOURCE))
            } catch (e: Exception) {
                finish("start_failed:${e.javaClass.simpleName}")
            }
        }
        // Feeding starts whether or not the recognizer started; after a start failure its writes
        // block or fail when the read end is closed below.
        feed(pipe[1], pcm, pace, written)
        // The recognizer gets the audio's length at pace, and a minute more, to finish.
        val audioMs = pcm.size / BYTES_PER_MS
        // Waits the paced audio length plus 60 s. For 60 s of audio at pace 1 that is 120,000 ms;
        // with pace 0 or less it is 60,000 ms. On expiry "timeout" is recorded unless a reason got
        // there first.
        if (!done.await((if (pace > 0) (audioMs / pace).toLong() else 0L) + 60_000, TimeUnit.MILLISECONDS)) finish("timeout")
        // Destroy is posted, and this method returns without waiting for it.
        main.post { try { recognizer.get()?.destroy() } catch (_: Exception) {} }
        // Closing the read end makes any still-running feed write fail, which ends the feed
        // thread.
        try { pipe[0].close() } catch (_: Exception) {}
        // The first reason recorded, or "timeout".
        return end.get()
    }

    private fun mlkit(pcm: ByteArray, pace: Double, started: Long, written: AtomicLong, heard: MutableList<Heard>): String {
        val pipe = ParcelFileDescriptor.createPipe()
        // Uses Locale.KOREA with zzhk.zzk(0) and zzaeb() as they stand.
        val recognizer = SpeechRecognizer2(RecognizerOptions(Locale.KOREA, zzhk.zzk(0)), zzaeb())
        // Kept when the flow ends without a CompletedResponse or an ErrorResponse.
        var end = "stream_ended"
        try {
            // With the service unavailable, the write end is closed at once, so the request sees
            // an empty input and writtenMs stays 0.
            if (recognizer.serviceAvailable) feed(pipe[1], pcm, pace, written) else try { pipe[1].close() } catch (_: Exception) {}
            runBlocking {
                // Collecting blocks this thread until the flow ends. Each error overwrites `end`;
                // a CompletedResponse does not overwrite an earlier error, but a later error
                // overwrites "completed".
                recognizer.recognize(RecognitionRequest(RecognitionRequest.Audio(pipe[0]))).collect { response ->
                    when (response) {
                        is FinalTextResponse -> heard.add(Heard(response.text, written.get() / BYTES_PER_MS, SystemClock.elapsedRealtime() - started))
                        is ErrorResponse -> end = "error:${response.e.errorCode}"
                        is CompletedResponse -> if (!end.startsWith("error:")) end = "completed"
                        is PartialTextResponse -> {}
                    }
                }
                // Reached only when collection returns normally.
                closeMlkitClient(recognizer)
            }
        } finally {
            // The read end is closed in finally, so it is closed even when recognition throws.
            try { pipe[0].close() } catch (_: Exception) {}
        }
        return end
    }
}
