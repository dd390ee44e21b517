/*
 * Runs a night pass over one stored day of speech: it decodes the day's audio files to 16 kHz mono
 * PCM, splits the speech by speaker, lays the chosen spans into long PCM parts and feeds them to
 * the on-device speech recognizer, then writes the owner's lines as a text file and other
 * speakers' lines to the day's quarantine. plan decides whether a run may start and for which day;
 * start takes the single running flag and a wake lock, then a worker thread goes through
 * finishBatchThread, run and pass in that order. running, activeRunToken and endCurrent are
 * changed under synchronized(running), while yieldRequested is polled by each long loop, so
 * requestYield can stop a pass at its next check or end the live recognizer session. The summary,
 * line files, text file and quarantine are written under the AccountStorage lock after
 * assertCurrent, and run writes <day>_summary.json after every pass, which done and doneAt read
 * back.
 */
package com.alvabex

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.speech.RecognitionPart
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.AtomicFile
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.io.FileFilter
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

object VoiceNightBatch {
    /**
     * Below this percentage a part is not started unless the device is charging; hear checks it
     * before every part and throws Stop("battery_low").
     */
    const val MIN_BATTERY_PERCENT = 30
    /**
     * plan skips a day once its attempts_<day> count reaches 3; run adds one per try and takes it
     * back for a yielded run.
     */
    private const val MAX_ATTEMPTS = 3

    /**
     * Default feed speed for the owner's parts: at 2.0 each second of audio is written in half a
     * second, so a full 21,120,000-sample part takes 21,120,000 / 16 / 2 = 660,000 ms to feed.
     */
    const val PACE = 2.0
    /**
     * Fixed feed speed for other speakers' parts, whatever pace the run was given.
     */
    private const val HEARD_PACE = 4.0
    private const val TAG = "NightBatch"

    /**
     * Sample rate every decoded file must have; decodeTake refuses any other rate, and any channel
     * count other than one.
     */
    private const val SR = 16000
    /**
     * Cap per part: 1320 s × 16,000 = 21,120,000 samples. parts stops adding spans once it is
     * reached, so a part can run past it by up to one span and its gap.
     */
    private const val PART_SAMPLES = 1320L * SR
    /**
     * 8,000 samples is 0.5 s at 16 kHz; passed to VoiceNightSpans.spans and also added four times
     * to decode's starting buffer size.
     */
    private const val PAD = 8000
    /**
     * Silence left after every span in a part: 24,000 samples, 1.5 s.
     */
    private const val GAP = 24000

    private const val NO_TEXT_MS = 5L * 60_000L
    private const val LINE_GAP_MS = 30L * 1_000L
    /**
     * Preference file holding the attempts_<day> counters and the remembered aac_priming offset.
     */
    private const val PREFS = "voice_night_batch"

    /**
     * start sets it with compareAndSet under synchronized(running) and finishBatchThread clears it
     * under the same lock, so a second start is refused while a run's thread is live.
     */
    private val running = AtomicBoolean()

    @Volatile
    private var endCurrent: ((String) -> Unit)? = null

    @Volatile
    private var yieldRequested = false
    @Volatile
    private var yieldReason = ""
    /**
     * Token of the live run, read and written only under synchronized(running); requestYield
     * compares it with the caller's token.
     */
    private var activeRunToken: Any? = null
    @Volatile
    private var tmpDirOfRun: File? = null
    /**
     * Current charge as a percentage, from BatteryManager's capacity property.
     */
    private fun battery(ctx: Context): Int {
        return (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    /**
     * Adds by (1 or -1) to attempts_<day>, never below zero: a count of 0 with by = -1 stays 0.
     * commit writes synchronously, and runCatching turns a failed write or a failed account check
     * into a Result the callers ignore.
     */
    private fun countAttempt(ctx: Context, day: String, by: Int) = runCatching {
        val p = AccountStorage.preferences(ctx, PREFS)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            p.edit()
                .putInt("attempts_$day", max(0, p.getInt("attempts_$day", 0) + by))
                .commit()
        }
    }

    /**
     * Counts the compressed samples of the first track by stepping the extractor without decoding;
     * a track with no samples gives 0. pass hands the count to VoiceAacPriming.measure.
     */
    private fun countFrames(f: File): Long {
        val e = MediaExtractor()
        try {
            e.setDataSource(f.path)
            check(e.trackCount > 0) { "no_audio_track" }
            e.selectTrack(0)
            var n = 0L
            do {
                if (e.sampleTime < 0) break
                n++
            } while (e.advance())
            return n
        } finally {
            e.release()
        }
    }

    private class DecodeState(var out: ShortArray, var len: Int = 0, var eos: Boolean = false)

    /**
     * Decodes the first track of f to 16-bit PCM with MediaCodec, feeding input and draining
     * output in one loop on zero-timeout dequeues, and returns exactly the samples produced.
     */
    private fun decode(f: File, expectedSamples: Long): ShortArray {
        val e = MediaExtractor()
        var c: MediaCodec? = null
        try {
            e.setDataSource(f.path)
            check(e.trackCount > 0) { "no_audio_track" }
            e.selectTrack(0)
            val fmt = e.getTrackFormat(0)
            c = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
            c.configure(fmt, null, null, 0)
            c.start()

            // No exact output size is guaranteed by codecs.
            // Use the expected count only as a starting size.
            val st = DecodeState(ShortArray(((expectedSamples + PAD * 4).coerceIn(SR.toLong(), 2_400L * SR).toInt())))
            val info = MediaCodec.BufferInfo()
            var inDone = false
            var stalls = 0
            // Each round first queues every free input buffer, then drains every ready output;
            // only a round with no progress at all waits on the codec.
            while (!st.eos) {
                var progressed = false
                while (!inDone) {
                    val ix = c.dequeueInputBuffer(0)
                    if (ix < 0) break
                    val buf = c.getInputBuffer(ix)!!
                    val n = e.readSampleData(buf, 0)
                    // A negative read means the extractor has no more samples, so an empty buffer
                    // flagged end-of-stream tells the codec to flush; the loop ends when that flag
                    // comes back on an output buffer.
                    if (n < 0) {
                        c.queueInputBuffer(ix, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inDone = true
                    } else {
                        // The sample's presentation time is read before advance moves the
                        // extractor on.
                        c.queueInputBuffer(ix, 0, n, e.sampleTime, 0)
                        e.advance()
                    }
                    progressed = true
                }
                while (!st.eos) {
                    val oi = c.dequeueOutputBuffer(info, 0)
                    if (!decodeTake(c, st, info, oi)) break
                    progressed = true
                }
                if (st.eos) break
                if (progressed) { stalls = 0; continue }
                // Output may be delayed even when input is available.
                // Do not spin forever on the zero-timeout dequeue.
                val oi = c.dequeueOutputBuffer(info, 5_000)
                if (!decodeTake(c, st, info, oi)) {
                    if (++stalls >= 2_000) error("decoder_stalled")
                } else stalls = 0
            }
            // When the buffer has spare room the samples are copied out, and the working array is
            // zeroed before it is dropped.
            return if (st.len == st.out.size) st.out else {
                val x = st.out.copyOf(st.len); st.out.fill(0); x
            }
        } finally {
            // stop can throw when the codec is already in an error state; it is swallowed so
            // release still runs.
            c?.let {
                try {
                    it.stop()
                } catch (ignored: Exception) {
                }
                it.release()
            }
            e.release()
        }
    }

    // Consumes one output index; false when none was ready.
    private fun decodeTake(c: MediaCodec, st: DecodeState, info: MediaCodec.BufferInfo, oi: Int): Boolean {
        when {
            oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                val fmt = c.outputFormat
                // A format that is not mono 16 kHz throws with the format in the message, which
                // makes pass skip that file.
                check(fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 && fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) == SR) {
                    "decoded_format_$fmt"
                }
                return true
            }
            oi >= 0 -> {
                val ob = c.getOutputBuffer(oi)!!
                // The valid bytes lie between info.offset and offset + size; shorts are read
                // little-endian from that window.
                ob.position(info.offset); ob.limit(info.offset + info.size)
                val sb = ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val need = st.len + sb.remaining()
                // Growth adds at least one minute (960,000 samples): with 992,000 slots, 990,000
                // used and 2,048 arriving, the new size is max(1,952,000, 992,048) = 1,952,000.
                if (need > st.out.size) st.out = st.out.copyOf(max(st.out.size + SR * 60, need))
                sb.get(st.out, st.len, sb.remaining()); st.len = need
                c.releaseOutputBuffer(oi, false)
                // The last buffer can carry samples and the end flag together, so it is copied
                // before eos is set.
                if (((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)) st.eos = true
                return true
            }
            else -> return false
        }
    }

    // True when the day's quarantine holds a line not written by the night batch;
    // unreadable lines count as such.
    private fun hasLiveQuarantine(ctx: Context, day: String): Boolean = runCatching {
        val file = VoicePipeSttService.quarantineFile(ctx, day).takeIf { it.isFile }
        val lines = file?.readLines() ?: emptyList()
        // Blank lines are skipped; if the file itself can't be read, the outer runCatching answers
        // false, so the night lines may be written.
        lines.filter { !it.isBlank() }.any { line ->
            runCatching { JSONObject(line).optString("source") != "night" }.getOrDefault(true)
        }
    }.getOrDefault(false)

    // Deletes records older than 90 days.
    private fun pruneRecords(ctx: Context, dir: File) {
        // The cutoff is the day label 90 × 86,400,000 ms before now; the old files are deleted
        // under the account lock after assertCurrent, and failed deletes are ignored.
        oldRecords(dir, VoiceDaySpeechStore.day(System.currentTimeMillis() - 90L * 86_400_000L))
            .takeIf { it.isNotEmpty() }
            ?.let { old ->
                synchronized(AccountStorage) {
                    AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                    old.forEach { it.delete() }
                }
            }
    }

    /**
     * Reduces an end string to a numeric code for SttDiagnostics: done 1, yielded 2, any failed:*
     * 3, registration_required 4, battery_low 5, anything else 6.
     */
    private fun reportNight(
        ctx: Context,
        day: String,
        end: String,
        ms: Long,
        batteryStart: Long,
        batteryEnd: Long,
        ownSeconds: Long
    ) {
        val result = when {
            end == "done" -> 1L
            end == "yielded" -> 2L
            end.startsWith("failed") -> 3L
            end == "registration_required" -> 4L
            end == "battery_low" -> 5L
            else -> 6L
        }
        // The day label with its dashes removed, read as a number; a label that still isn't
        // numeric becomes 0.
        val nightDay = day.replace("-", "").toLongOrNull() ?: 0L
        SttDiagnostics.nightBatch(
            ctx,
            mapOf(
                "night_day" to nightDay,
                "night_result" to result,
                "duration_ms" to ms,
                "battery_start" to batteryStart,
                "battery_end" to batteryEnd,
                "own_seconds" to ownSeconds
            )
        )
    }


    /**
     * Seconds rounded to a whole number and similarity to two decimals: 42.4 and 0.831 give
     * "42s/0.83".
     */
    private fun formatSpeakerStats(person: SpeakerDayGrouper.Person): CharSequence =
        String.format("%.0fs/%.2f", person.seconds, person.similarity)

    // Stores a copy of the vector, so later changes to the caller's array don't reach the map.
    @JvmStatic
    fun collectEmbedding(vectors: HashMap<SpeakerOwnerDecider.Region, FloatArray>, region: SpeakerOwnerDecider.Region, vector: FloatArray): Any? =
        vectors.put(region, vector.copyOf())

    // Body of the batch thread: runs the batch, then always clears the running state,
    // releases the wake lock and reports the outcome.
    private fun finishBatchThread(ctx: Context, day: String, delayOverride: Int?, pace: Double, threads: Int, modelOnly: Boolean, label: String, discoverDev: Boolean, onFinished: ((String) -> Unit)?, voiceLock: PowerManager.WakeLock, resume: Boolean) {
        // Stays empty when run throws, so onFinished then receives an empty string.
        var outcome = ""
        try {
            outcome = run(ctx, day, delayOverride, pace, threads, modelOnly, label, discoverDev)
        } catch (e: Throwable) {
            Log.e("NightBatch", "night batch thread", e)
            // Reached by anything run lets escape, such as an Error or a failure while writing the
            // summary; the report carries the class name and -1 where run passes the attempt
            // count.
            NightReport.end(ctx, day, label, JSONObject().put("end", "failed:" + e.javaClass.simpleName + ":"), yieldReason, -1)
        } finally {
            // Released before the chain intent below, so a chained run started by the service is
            // not refused as already running.
            synchronized(running) { activeRunToken = null; endCurrent = null; running.set(false) }
            if (outcome == "done") {
                try {
                    NativeBatchWork.enqueueReconcile(ctx, "night_batch", day)
                } catch (e: Exception) {
                    Log.w("NightBatch", "report wake-up: ", e)
                }
                // Chain into another batch run, unless a caller waits on the result or
                // the run was started manually: manual runs never chain.
                if (onFinished == null && label != "manual" && done(ctx, day) && VoicePipeSttService.isRunning()) {
                    try {
                        val ni = Intent(ctx, VoicePipeSttService::class.java)
                        AccountStorage.tagIntent(ctx, ni)
                        ni.setAction("pipe_stt_night_batch").putExtra("trigger", "chain")
                        ctx.startService(ni)
                    } catch (e: Exception) {
                        Log.w("NightBatch", "chain: ", e)
                    }
                }
            }
            // The lock is not reference-counted, so one release ends it; isHeld is already false
            // once the 8 h timeout has passed.
            try { if (voiceLock.isHeld) voiceLock.release() } catch (_: Exception) {}
            // Let the pipeline resume if it was paused for the batch.
            if (resume && VoicePipeSttService.isRunning()) try {
                val ni = Intent(ctx, VoicePipeSttService::class.java)
                AccountStorage.tagIntent(ctx, ni)
                ni.setAction("pipe_stt_resume_if_paused")
                ctx.startService(ni)
            } catch (e: Exception) {
                Log.w("NightBatch", "resume after batch: ", e)
            }
            if (onFinished != null) try {
                // A finished run whose day summary is missing is reported as such.
                onFinished.invoke(if (outcome == "done" && !done(ctx, day)) "summary_missing" else outcome)
            } catch (e: Exception) { Log.w("NightBatch", "onFinished: ", e) }
        }
    }

    // Spans laid end to end into one PCM file; samples is the part's total length in samples.
    class Part(val tag: String, val picks: List<Placed>, val pcm: File, val samples: Int)

    // A span and the [from, to] range it takes up within its part's audio.
    class Placed(val span: VoiceNightSpans.Span, val from: Long, val to: Long)

    // A transcription result: its timed words, its full text and when it was heard.
    class Final(val words: List<Pair<String, Long>>, val content: String, val heardAt: Long)

    // Sorts all pieces by wall time, turns them into spans and packs the spans into parts,
    // each filled until it reaches its length cap, with a gap after every span.
    private fun parts(pieces: List<Piece>, others: ArrayList<Piece>, timeline: JSONObject, dir: File, tag: String, own: List<Piece>): List<Part> {
        /**
         * Both lists go to VoiceNightSpans.spans in wall-time order, each region flagged by
         * whether it is in own; pass swaps the roles of pieces and others between the owner's
         * parts and the heard ones.
         */
        val ownSet = own.toHashSet()
        val spans: List<VoiceNightSpans.Span> = VoiceNightSpans.spans(
            (pieces + others).sortedBy { it.wallMs }.map { VoiceNightSpans.Region(it.run, it.start, it.end, it.wallMs, it in ownSet) },
            PAD)
        timeline.put(tag + "Spans", spans.size)
        val partsOut = ArrayList<Part>()
        var i = 0
        while (i < spans.size) {
            val pick = ArrayList<Placed>()
            var used = 0L
            while (i < spans.size && used < PART_SAMPLES) {
                val spn = spans[i]
                val d = spn.end - spn.start
                // from is where the span starts in the part: 600 s spans (9,600,000 samples) with
                // 24,000-sample gaps land at 0, 9,624,000 and 19,248,000; the third starts under
                // the 21,120,000 cap, so it is still taken and the part ends at 28,872,000.
                pick.add(Placed(spn, used, used + d))
                used += d + GAP
                i++
            }
            // Files are named tag_0.pcm, tag_1.pcm and so on; samples is used, so it includes the
            // gap after the last span.
            partsOut.add(Part(tag, pick, File(dir, tag + "_" + partsOut.size + ".pcm"), used.toInt()))
        }
        return partsOut
    }

    // Logs the line and appends it, stamped with the current time, to the given file.
    internal fun note(store: File, line: String) {
        Log.i("NightBatch", line)
        // A failed append doesn't stop the run; the log line above is written either way.
        runCatching { store.appendText("" + System.currentTimeMillis() + " " + line + "\n") }
    }

    // Maps a result's words back to wall time through the spans they fall in (16 units of
    // part audio per millisecond) and joins them into sentences; a gap over 30 s starts a
    // new one. Without words, the whole text becomes one sentence at the span nearest heardAt.
    private fun sentences(heard: Final, placed: List<Placed>): List<Triple<Long, String, Int>> {
        if (heard.words.isEmpty()) {
            val i = spanAt(placed, heard.heardAt)
            // heardAt is the feed position when the result arrived, so the whole text is pinned to
            // the span nearest that point.
            return listOf(Triple(placed[i].span.wallMs, heard.content, i))
        }
        val out = ArrayList<Triple<Long, StringBuilder, Int>>()
        var prev = Long.MIN_VALUE
        for (word in heard.words) {
            val at = word.second
            val i = spanAt(placed, at)
            val body = placed[i]
            // Example: a span with from 48,000 and wall time W and a word at 64,000 gives W +
            // 16,000 / 16 = W + 1,000 ms; a word past the span's end is clamped to it.
            val wallMs = body.span.wallMs + (at - body.from).coerceIn(0L, body.to - body.from) / 16
            if (out.isEmpty() || wallMs - prev > 30_000L) {
                out.add(Triple(wallMs, StringBuilder(word.first), i))
            } else {
                out.last().second.append(' ').append(word.first)
            }
            prev = wallMs
        }
        return out.map { Triple(it.first, it.second.toString(), it.third) }
    }

    // Index of the placed span closest to the given offset; the first one wins a tie.
    private fun spanAt(placed: List<Placed>, at: Long): Int =
        placed.indices.minBy { i ->
            val spn = placed[i]
            // Distance is 0 inside [from, to] and otherwise the gap to the nearer edge; placed
            // must not be empty, since minBy throws on an empty range, and parts never builds an
            // empty part.
            when { at < spn.from -> spn.from - at; at > spn.to -> at - spn.to; else -> 0L }
        }



    /**
     * 16 kHz again; transcribe divides sample positions by it to print seconds, and wordTimes uses
     * it to turn milliseconds into samples.
     */
    private const val SAMPLE_RATE = 16_000
    /**
     * Rate declared to the recognizer for the piped PCM; it has to match the 16 kHz the parts are
     * written at.
     */
    private const val EXTRA_AUDIO_SOURCE_SAMPLING_RATE = 16_000



    /**
     * Outcome of one recognizer session: finals in arrival order, written as the position in the
     * part fed so far, and reason as the end string, such as eof or session_end.
     */
    class Heard(
        val finals: List<Final>,
        val written: Long,
        val reason: String,
    )

    /**
     * Runs one on-device recognizer session over pcm from sample from onward: the recognizer is
     * created on the main looper and reads a pipe, a daemon thread writes samples into the pipe at
     * pace times real time, and this thread waits on done in one-second ticks. Yield, stall and
     * recognizer failures leave as Stop; other endings return Heard.
     */
    private fun transcribe(
        ctx: Context, pcm: ShortBuffer, pace: Double, note: (String) -> Unit, from: Int = 0,
    ): Heard {
        /**
         * check throws IllegalStateException, which run turns into a failed end.
         */
        check(SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx)) { "ondevice_unavailable" }

        val main = Handler(Looper.getMainLooper())
        val done = CountDownLatch(1)
        val ready = CountDownLatch(1)
        val finals = Collections.synchronizedList(ArrayList<Final>())
        val lastProgress = AtomicLong(SystemClock.elapsedRealtime())
        val lastAbs = AtomicLong()
        val eof = AtomicBoolean()
        val end = AtomicReference("")       // first end reason wins
        /**
         * Filled on the main thread once the recognizer exists, so the end callback can destroy it
         * from any path.
         */
        val rec = Ref.ObjectRef<SpeechRecognizer?>()
        /**
         * pipe[0] is the read end handed to the recognizer, pipe[1] the write end the writer
         * thread owns.
         */
        val pipe = ParcelFileDescriptor.createPipe()
        val endOnce = TranscribeEndCallback(end, rec, ready, done)
        /**
         * Published so requestYield can end this session; cleared again after the wait below.
         */
        endCurrent = endOnce

        main.post {
            // A yield that arrived before this post ran ends the session before any recognizer is
            // made.
            if (yieldRequested) { endOnce("yielded"); return@post }
            try {
                val r = SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                rec.element = r
                r.setRecognitionListener(object : android.speech.RecognitionListener {
                    override fun onEndOfSpeech() {}
                    override fun onResults(b: Bundle?) {}
                    override fun onSegmentResults(segmentResults: Bundle) {
                        transcribeResult(from, finals, lastAbs, lastProgress, segmentResults)
                    }
                    override fun onEndOfSegmentedSession() {
                        endOnce(if (eof.get()) "eof" else "session_end")
                    }
                    override fun onPartialResults(b: Bundle) {}
                    override fun onError(error: Int) {
                        endOnce("error:$error")
                    }
                    // Releases the writer thread, which waits on ready before it writes.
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
                        // Word timing is requested only on API 34 and later; transcribeResult
                        // reads it under the same check.
                        putExtra(RecognizerIntent.EXTRA_REQUEST_WORD_TIMING, true)
                    }
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    putExtra(RecognizerIntent.EXTRA_ENABLE_BIASING_DEVICE_CONTEXT, false)
                    // The recognizer reads audio from the pipe instead of the microphone, as
                    // 16-bit mono PCM at 16 kHz.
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
                // The wait is capped at 5 s; if ready never fires, writing starts anyway.
                ready.await(5, TimeUnit.SECONDS)
                ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            } catch (e: Exception) {
                Log.e(TAG, "writer: ${e.message}"); return@Thread
            }
            try {
                out.use {
                    // Blocks of 1,600 samples: 100 ms at 16 kHz, 3,200 bytes.
                    val buf = ByteArray(1600 * 2)
                    val start = SystemClock.elapsedRealtime()
                    var i = from
                    // Stops once done is released, so an ended session also halts the feed.
                    while (i < pcm.limit() && done.count > 0) {
                        val n = min(1600, pcm.limit() - i)
                        ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            .put(pcm.duplicate().apply { position(i); limit(i + n) })
                        it.write(buf, 0, n * 2)
                        i += n
                        // lastAbs is the absolute position in pcm, not relative to from, so
                        // written stays comparable across resumed sessions.
                        lastAbs.set(i.toLong())
                        // Pacing: samples / 16 is milliseconds of audio. With pace 2.0, 16,000
                        // samples past from are due 500 ms after start, and the thread sleeps
                        // until then.
                        val due = start + ((i - from) / 16.0 / pace).toLong()
                        val sleep = due - SystemClock.elapsedRealtime()
                        if (sleep > 0) Thread.sleep(sleep)
                    }
                    // The staging buffer is zeroed after the feed.
                    Arrays.fill(buf, 0)
                    // eof is set only when the whole buffer went out; a feed cut short leaves it
                    // false.
                    if (i >= pcm.limit()) eof.set(true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "writer: ${e.message}")
            }
        }, "NightBatchPcm").apply { isDaemon = true; start() }

        var stopped: Stop? = null
        try {
            var eofTicks = 0
            // Each tick ends at most one second after done is released.
            while (!done.await(1, TimeUnit.SECONDS)) {
                // once the whole file is written, the recognizer gets about a minute to finish
                if (eof.get()) {
                    eofTicks++
                    if (eofTicks > 60) main.post(LatchedRunnable(end, rec, ready, done, 0))
                    continue
                }
                // no final for 5 minutes
                if (stopped == null && SystemClock.elapsedRealtime() - lastProgress.get() > 300_000) {
                    // stopped is set only once, so only one stop is posted; the message keeps the
                    // fed and total seconds and the count of finals. After eof this check is
                    // skipped by the continue above.
                    stopped = Stop("no_text_for_5min at=${lastAbs.get() / SAMPLE_RATE}s of ${pcm.limit() / SAMPLE_RATE}s finals=${finals.size}")
                    main.post(LatchedRunnable(end, rec, ready, done, 1))
                }
            }
            // Waits up to 3 s for the writer to finish its last write.
            writer.join(3000)
        } finally {
            // Closing the read end makes a writer blocked on the pipe fail, and the interrupt
            // wakes one sleeping between blocks.
            try { pipe[0].close() } catch (_: Exception) {}
            writer.interrupt()
        }
        endCurrent = null
        note("recognizer end=${end.get()} written=${lastAbs.get() / SAMPLE_RATE}s finals=${finals.size} timedWords=${finals.sumOf { it.words.size }}")
        /**
         * A yield wins over every other end, so run reports yielded and takes the attempt back.
         */
        if (end.get() == "yielded") throw Stop("yielded")
        stopped?.let { throw it }
        // a stalled, failed or never-started recognizer fails the pass
        if (end.get() == "eof_timeout" || end.get().startsWith("error") || end.get().startsWith("start_failed")) {
            throw Stop("recognizer_${end.get()} at=${lastAbs.get() / SAMPLE_RATE}s of ${pcm.limit() / SAMPLE_RATE}s")
        }
        /**
         * Other endings, such as eof or session_end, return to hear, which decides from reason and
         * written whether to start another session.
         */
        return Heard(finals.toList(), lastAbs.get(), end.get())
    }

    /**
     * Ends one recognizer session: only the first call records a reason and destroys the
     * recognizer. It also releases both latches, so neither the writer nor the waiting loop blocks.
     */
    fun transcribeEnd(reason: AtomicReference<String>, recognizer: Ref.ObjectRef<*>, ready: CountDownLatch, done: CountDownLatch, text: String) {
        if (!reason.compareAndSet("", text)) return
        try { (recognizer.element as SpeechRecognizer?)?.destroy() } catch (_: Exception) {}
        ready.countDown(); done.countDown()
    }

    /** Keeps one recognizer result; [written] is the sample count fed so far, [lastText] the stall clock. */
    fun transcribeResult(from: Int, finals: MutableList<Final>, written: AtomicLong, lastText: AtomicLong, results: Bundle?) {
        // Only the first candidate is kept, trimmed; an empty one neither adds a final nor resets
        // the stall clock.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
        if (text.isEmpty()) return
        val words = if (Build.VERSION.SDK_INT >= 34) wordTimes(results, from) else emptyList()
        // heardAt is the feed position at arrival, which sentences uses when no word timings came
        // back.
        finals.add(Final(words, text, written.get()))
        lastText.set(SystemClock.elapsedRealtime())
    }

    /** The whole input was fed but the recognizer did not finish within about a minute. */
    @Suppress("UNCHECKED_CAST")
    fun signalTranscribeReady(reason: AtomicReference<*>, recognizer: Ref.ObjectRef<*>, ready: CountDownLatch, done: CountDownLatch) =
        transcribeEnd(reason as AtomicReference<String>, recognizer, ready, done, "eof_timeout")

    /** No final for five minutes. */
    @Suppress("UNCHECKED_CAST")
    fun signalTranscribeDone(reason: AtomicReference<*>, recognizer: Ref.ObjectRef<*>, ready: CountDownLatch, done: CountDownLatch) =
        transcribeEnd(reason as AtomicReference<String>, recognizer, ready, done, "no_text")

    /** Word start times as sample positions in the 16 kHz file: the recognizer's millisecond
     * timestamps count from where this window began (`from`). */
    @TargetApi(34)
    private fun wordTimes(results: Bundle?, from: Int): List<Pair<String, Long>> {
        val parts = results?.getParcelableArrayList("recognition_parts", RecognitionPart::class.java)
            ?: return emptyList()
        return parts.map {
            // Example: from = 320,000 and a word at 1,500 ms give 320,000 + 1,500 × 16 = 344,000.
            it.rawText to from + it.timestampMillis * (SAMPLE_RATE / 1000)
        }
    }

    // ─── heard quarantine ────────────────────────────────────────────────────────

    /** Writes the night pass's finals to the day's quarantine file, unless that file already holds
     * lines that are not from the night pass. */
    private fun writeHeardQuarantine(ctx: Context, day: String, old: File): String {
        val heardFile = VoicePipeSttService.quarantineFile(ctx, day)
        // Lines of the night's heard file that fail to parse or have blank text are dropped; the
        // rest go oldest first by at.
        val finalLines = (if (old.isFile) old.readLines() else emptyList())
            .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull()?.takeIf { it.optString("text").isNotBlank() } }
            .sortedBy { it.optLong("at") }
        if (finalLines.isEmpty()) return "none"
        val heardLines = finalLines.joinToString("", transform = ::heardQuarantineLine)
        // The live check is repeated under the account lock, so a live line written after pass's
        // unlocked check still keeps the file as it is.
        return synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val current = if (heardFile.isFile) heardFile.readLines() else emptyList()
            if (current.any { it.isNotBlank() && runCatching { JSONObject(it).optString("source") != "night" }.getOrDefault(true) }) {
                "kept_live"
            } else {
                // The whole file is replaced through AtomicFile, so earlier night lines are not
                // kept alongside the new ones.
                heardFile.parentFile?.let { check(it.isDirectory || it.mkdirs()) }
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
     * Turns one heard line into a quarantine line: at becomes ts, text is trimmed, and source
     * night marks it as this pass's, which hasLiveQuarantine and the check above rely on.
     */
    private fun heardQuarantineLine(entry: JSONObject) = JSONObject()
        .put("ts", entry.optLong("at"))
        .put("text", entry.optString("text").trim())
        .put("source", "night")
        .toString() + "\n"

    private const val MIN_BATTERY_PCT = 30

    /** When the day's summary was written, if the day is done. */
    fun doneAt(context: Context, day: String): Long? {
        if (!done(context, day)) return null
        val summary = File(outDir(AccountStorage.bind(context)), "${day}_summary.json")
        val at = summary.lastModified()
        // A lastModified of 0 means the time can't be read, which is reported as null.
        return if (at > 0L) at else null
    }

    /** Remove the leftover tmp directory, then prune old records. */
    fun expireLeftovers(ctx: Context) {
        val out = outDir(ctx)
        val tmp = File(out, "tmp")
        if (tmp.exists()) synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            tmp.deleteRecursively()
        }
        pruneRecords(ctx, out)
    }

    /**
     * Records a decision of the automatic trigger in logcat, auto.log and NightReport; a
     * battery_low line from plan also shows the skip notice and reports the night.
     */
    fun autoLog(context: Context, trigger: String, line: String) {
        val ctx = AccountStorage.bind(context)
        Log.i("NightBatch", "auto $trigger $line")
        // Lines read "battery_low:<pct>%:<day>".
        if (line.startsWith("battery_low:")) {
            val day = line.substringAfterLast(':')
            BatteryLowNightNotice.onSkipped(ctx, day)
            // Example: "battery_low:27%:<day>" gives the day after the last colon and pct 27; an
            // unreadable percentage is reported as -1.
            val pct = line.substringAfter(':').substringBefore('%').toLongOrNull()
            reportNight(ctx, day, "battery_low", 0L, pct ?: -1L, -1L, 0L)
        }
        // A failed append is ignored, so the report below still happens.
        runCatching {
            outDir(ctx).resolve("auto.log").appendText(
                SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + trigger + " " + line + "\n")
        }
        NightReport.decision(ctx, trigger, line)
    }

    /**
     * Drops every attempts_ counter, so days that were given up become plannable again; the Result
     * wraps the commit answer or the exception, including one from the account check.
     */
    fun clearAttempts(context: Context): Result<Boolean> = runCatching {
        val ctx = AccountStorage.bind(context)
        val prefs = AccountStorage.preferences(ctx, "voice_night_batch")
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val editor = prefs.edit()
            prefs.all.keys.filter { it.startsWith("attempts_") }.forEach { editor.remove(it) }
            editor.commit()
        }
    }

    /**
     * A day counts as done only when its summary exists, parses and says end done; a missing
     * dayComplete counts as complete, so only a summary with dayComplete false is held back.
     */
    fun done(context: Context, day: String): Boolean = runCatching {
        val summary = JSONObject(File(outDir(AccountStorage.bind(context)), "${day}_summary.json").readText())
        summary.optString("end") == "done" && summary.optBoolean("dayComplete", true)
    }.getOrDefault(false)

    /**
     * A sibling of the keep folder, named by adding _night to its path.
     */
    fun nightTextDir(ctx: Context): File = File(VoiceTextStore.keepDir(ctx).path + "_night")

    /**
     * A null listing, such as for a missing folder, gives an empty list.
     */
    internal fun oldRecords(dir: File, limitDay: String): List<File> =
        dir.listFiles(FileNameFilter(limitDay, 0)).orEmpty().toList()

    /**
     * Compares names as strings, not as parsed dates.
     */
    @JvmStatic
    fun isOldRecord(file: File, limitDay: String): Boolean = file.name < limitDay

    // Only day folders sort before the day; plain files beside them are not days.
    @JvmStatic
    fun isPlannableDayDir(file: File, day: String): Boolean = file.isDirectory && file.name < day

    @JvmStatic
    fun isFileEntry(file: File): Boolean = file.isFile

    /**
     * Returns the night_batch folder under the no-backup dir, creating it on first use, and on
     * every call moves files left in the external night_batch folder into it.
     */
    fun outDir(ctx: Context): File {
        val dir = File(AccountStorage.noBackupDir(ctx), "night_batch")
        if (!dir.isDirectory) synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            check(dir.isDirectory || dir.mkdirs())
        }
        // Move files left in the external directory into the no-backup one.
        val legacy = File(AccountStorage.externalDir(ctx), "night_batch")
        // Skipped when external storage is unavailable or both paths resolve to the same folder.
        if (ctx.getExternalFilesDir(null) != null && legacy.canonicalFile != dir.canonicalFile) {
            val moved = legacy.listFiles(FileFilterDispatch(5)).orEmpty().takeIf { it.isNotEmpty() }
            if (moved != null) synchronized(AccountStorage) {
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                for (file in moved) {
                    val target = File(dir, file.name)
                    if (!target.exists()) {
                        // Copying into name.part and renaming means a half-copied file never
                        // appears under the final name; when the target already exists the
                        // external copy is deleted without copying, so the no-backup file wins.
                        val part = File(dir, file.name + ".part")
                        file.copyTo(part)
                        check(part.renameTo(target))
                    }
                    file.delete()
                }
            }
        }
        return dir
    }




    /**
     * One decided speaker region: start and end are sample positions in its file's decoded PCM,
     * wallMs is the wall time of start, and embedding is null when the model gave none or was
     * missing.
     */
    class Piece(
        val run: VoiceNightSpans.Run,
        val start: Int,
        val end: Int,
        val wallMs: Long,
        val embedding: FloatArray?,
        val identity: SpeakerOwnerDecider.Identity,
    )

    /**
     * Its message is the end string: run returns it unchanged as the night's outcome.
     */
    internal class Stop(reason: String) : Exception(reason)

    /** Writes the day's own lines as "[HH:mm] text", oldest first. */
    private fun writeNightText(ctx: Context, day: String, own: File?) {
        /**
         * With no own file the day's text is written empty, replacing any earlier one.
         */
        val lines = own?.takeIf { it.isFile }?.readLines() ?: emptyList()
        val entries = lines.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optString("text").isNotBlank() }
            .sortedBy { it.optLong("at") }
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        val text = entries.joinToString("") { formatNightLine(fmt, it) }
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            val dir = nightTextDir(ctx)
            check(dir.isDirectory || dir.mkdirs())
            val file = AtomicFile(File(dir, "$day.txt"))
            val stream = file.startWrite()
            try {
                stream.write(text.toByteArray(Charsets.UTF_8))
                file.finishWrite(stream)
            } catch (e: Exception) {
                file.failWrite(stream)
                throw e
            }
        }
    }

    @JvmStatic
    fun formatNightLine(fmt: SimpleDateFormat, entry: JSONObject): String =
        "[" + fmt.format(Date(entry.optLong("at"))) + "] " + entry.optString("text").trim() + "\n"

    /**
     * Decides whether a night run may start now and for which day; the second value is the reason,
     * such as go:<day>:charging, and its battery_low form is the one autoLog parses.
     */
    fun plan(
        context: Context,
        now: Long = System.currentTimeMillis(),
        exclude: Set<String> = emptySet(),
        anyHour: Boolean = false,
    ): Pair<String?, String> {
        val ctx = AccountStorage.bind(context)
        if (running.get()) return null to "already_running"
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Only hours before 7 count as night unless anyHour is set.
        if (cal.get(Calendar.HOUR_OF_DAY) >= 7 && !anyHour) return null to "not_night"
        val day = VoiceDaySpeechStore.day(now)
        val prefs = AccountStorage.preferences(ctx, "voice_night_batch")
        val storedDays = VoiceDaySpeechStore.root(ctx)
            .listFiles(FileNameFilter(day, 1)).orEmpty()
            .map { it.name }.sorted()
        if (storedDays.isEmpty()) return null to "no_stored_speech"
        // With an enrolled voice, the oldest stored day that is not excluded, not done and tried
        // fewer than 3 times is chosen; otherwise the reason lists each stored day as gave_up at 3
        // attempts or more, else unattempted.
        val target = if (SpeakerOwnerEngine.reference(ctx) != null) {
            storedDays.firstOrNull { it !in exclude &&
                !done(ctx, it) && prefs.getInt("attempts_$it", 0) < MAX_ATTEMPTS }
                ?: return null to "nothing_left:${storedDays.joinToString(",") {
                    "$it:${if (prefs.getInt("attempts_$it", 0) >= MAX_ATTEMPTS) "gave_up"
                    else "unattempted"}" }}"
        } else {
            // Without an enrolled voice nothing is planned while VoiceEnrollmentReminder.direct is
            // true, and only the oldest stored day is considered, not if excluded, done or the day
            // discovery found voices on.
            if (VoiceEnrollmentReminder.direct(ctx))
                return null to "awaiting_voice_confirmation:${storedDays.first()}"
            val oldest = storedDays.first()
            oldest.takeUnless { it in exclude || done(ctx, it) ||
                VoiceOwnerDiscovery.foundDay(ctx) == it }
            ?: return null to "awaiting_voice_confirmation:${storedDays.first()}"
        }
        // A pending storage notice holds every plan back and names the day it waits for.
        NightStorageNotice.pending(ctx)?.let {
            return null to "storage_low:$target:waiting=${it["day"]}"
        }
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
        val pct = bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Charging skips the battery floor: 25% on battery gives battery_low:25%:<day>, while 25%
        // on the charger gives go:<day>:charging.
        if (!bm.isCharging && pct < MIN_BATTERY_PCT)
            return null to "battery_low:$pct%:$target"
        val detail = if (bm.isCharging) "charging" else "$pct%"
        return target to "go:$target:$detail"
    }

    /** Ask the live night to stop politely. Harmless when no night is live. */
    fun requestYield(reason: String, runToken: Any? = null) {
        val stop: ((String) -> Unit)?
        synchronized(running) {
            // A run token that doesn't match the live run's token leaves it alone; a null token
            // asks any live run.
            if (!running.get() || !acceptsYield(activeRunToken, runToken)) return
            yieldReason = reason
            yieldRequested = true
            // stop is read under the lock but called outside it: directly on the main thread,
            // otherwise posted through CleanupTask.
            stop = endCurrent
        }
        Log.i("NightBatch", "yield requested: $reason")
        // Without a live recognizer session only the flags are set, and the pass stops at its next
        // yieldRequested check.
        if (stop == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) stop("yielded")
        else Handler(Looper.getMainLooper()).post(CleanupTask(stop, 9))
    }

    @JvmStatic
    fun notifyYielded(stop: (String) -> Unit) = stop("yielded")


    /**
     * Example: with no live run (current null) nothing yields; requested null matches any live
     * run; otherwise the two must be the same object.
     */
    internal fun acceptsYield(current: Any?, requested: Any?): Boolean =
        current != null && (requested == null || current === requested)

    /**
     * Starts a run of day on a new thread and returns false if one is already live; the running
     * flag stays set until finishBatchThread clears it.
     */
    fun start(
        context: Context,
        day: String,
        delay: Int? = null,
        pace: Double = PACE,
        threads: Int = 4,
        modelOnly: Boolean = false,
        resume: Boolean = false,
        trigger: String = "manual",
        discoverDev: Boolean = false,
        runToken: Any = Any(),
        onFinished: ((String) -> Unit)? = null,
    ): Boolean {
        val ctx = AccountStorage.bind(context)
        synchronized(running) {
            if (!running.compareAndSet(false, true)) {
                Log.w("NightBatch", "already running")
                return false
            }
            activeRunToken = runToken
            yieldRequested = false
            yieldReason = ""
        }
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The wake lock is not reference-counted and times out after 8 × 60 × 60 × 1000 =
        // 28,800,000 ms, so a stuck run can't hold it without end.
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alvabex:nightbatch")
            .apply { setReferenceCounted(false); acquire(8 * 60 * 60 * 1000L) }
        Thread({
            finishBatchThread(ctx, day, delay, pace, threads, modelOnly,
                trigger, discoverDev, onFinished, lock, resume)
        }, "NightBatch").start()
        return true
    }

    /** At most 160,000 samples (10 s) go through the speaker models at once. */
    private const val SPEAKER_CHUNK = 160_000
    /** Room kept free beside the parts' PCM. */
    private const val RESERVE_BYTES = 50L * 1024 * 1024

    /** The day's stored segments: index lines with a file and a sample count, in stored order. */
    @JvmStatic
    fun processDay(ctx: Context, day: String): List<JSONObject> =
        File(File(VoiceDaySpeechStore.root(ctx), day), "index.jsonl").takeIf { it.isFile }?.readLines().orEmpty()
            .mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
            .filter { it.optString("file").isNotEmpty() && it.optLong("samples") > 0 }

    /**
     * The night pass over one stored day. Every end writes `<day>_summary.json` and reports;
     * the returned end is "done", "yielded", "no_stored_speech", "model_only", "storage_low",
     * "battery_low", a "voices_*" end of discovery, a recognizer stop, or "failed:<Class>:<message>".
     */
    private fun run(ctx: Context, day: String, delay: Int?, pace: Double, threads: Int, modelOnly: Boolean, trigger: String, discoverDev: Boolean): String {
        val startedAt = SystemClock.elapsedRealtime()
        val out = outDir(ctx)
        val note = VoiceNightBatchHeard(File(out, "$day.log"))
        NightReport.started(ctx, day, trigger)
        // The attempt is counted before the pass, so a run that dies midway still counts toward
        // the limit of 3.
        countAttempt(ctx, day, 1)
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val summary = JSONObject().put("day", day).put("trigger", trigger)
            .put("batteryStart", battery(ctx)).put("charging", bm.isCharging)
        // All parts of this run go into tmp, named with the day as prefix.
        val tmp = File(out, "tmp")
        tmpDirOfRun = tmp
        val end = try {
            // delay: seconds to wait before the pass starts; a yield ends the wait.
            repeat(delay ?: 0) {
                if (yieldRequested) throw Stop("yielded")
                Thread.sleep(1_000)
            }
            pass(ctx, day, pace, threads, modelOnly, discoverDev, tmp, summary, note, bm)
        } catch (e: Stop) {
            // A Stop's message becomes the end directly, for example yielded, battery_low or a
            // recognizer stop.
            e.message ?: "failed:Stop:"
        } catch (e: Exception) {
            Log.e(TAG, "night pass", e)
            "failed:${e.javaClass.simpleName}:${e.message.orEmpty()}"
        } finally {
            // Deletes this day's part files, day_N.pcm and day_heard_N.pcm, whatever the outcome.
            tmp.listFiles(FileFilter { it.name.startsWith("${day}_") })?.forEach { it.delete() }
            tmpDirOfRun = null
        }
        // A yielded run gave way to something else, so it does not count against the day.
        if (end == "yielded") countAttempt(ctx, day, -1)
        // The summary is written for failed ends too, so done can tell a finished day from a
        // failed one by end.
        summary.put("end", end)
            .put("totalMs", SystemClock.elapsedRealtime() - startedAt)
            .put("batteryEnd", battery(ctx))
        writeAtomic(ctx, File(out, "${day}_summary.json"), summary.toString(2))
        note("end=$end")
        NightReport.end(ctx, day, trigger, summary, yieldReason,
            AccountStorage.preferences(ctx, PREFS).getInt("attempts_$day", 0))
        pruneRecords(ctx, out)
        return end
    }

    /**
     * Does the work of one night: reads the day's index, decodes each audio file, splits speech by
     * speaker, writes the owner's and others' parts, runs them through the recognizer and writes
     * the line files, quarantine and text. Early returns give the other end strings listed on run,
     * and summary is filled as it goes.
     */
    private fun pass(
        ctx: Context, day: String, pace: Double, threads: Int, modelOnly: Boolean, discoverDev: Boolean,
        tmp: File, summary: JSONObject, note: (String) -> Unit, bm: BatteryManager,
    ): String {
        val index = processDay(ctx, day)
        if (index.isEmpty()) return "no_stored_speech"
        val dayDir = File(VoiceDaySpeechStore.root(ctx), day)
        val names = index.map { it.optString("file") }.distinct()
        // A segment starts where the previous segment of its file ended.
        val fed = LongArray(names.size)
        val segments = index.map { line ->
            val f = names.indexOf(line.optString("file"))
            val samples = line.optLong("samples").toInt()
            // Example: index lines A 100, B 50, A 200 give segments A at 0, B at 0 and A at 100,
            // and fed ends as A 300, B 50.
            VoiceNightSpans.Segment(f, fed[f].toInt(), samples, line.optLong("at")).also { fed[f] += samples }
        }
        summary.put("storedSeconds", fed.sum() / SR)

        // The encoder's priming samples come before the stored ones; the offset seen in two or
        // more files is remembered for days whose files disagree.
        val prefs = AccountStorage.preferences(ctx, PREFS)
        // A file whose frames can't be counted gives no measurement rather than failing the day.
        val measured = names.indices.mapNotNull { i ->
            runCatching { countFrames(File(dayDir, names[i])) }.getOrNull()?.let { VoiceAacPriming.measure(it, fed[i]) }
        }
        val remembered = prefs.getInt("aac_priming", -1).takeIf { it >= 0 }
        val (priming, sure) = VoiceAacPriming.choose(measured, remembered)
        // Only a choice VoiceAacPriming marks as sure is stored, and only when it differs from the
        // remembered value.
        if (sure && priming != remembered) prefs.edit().putInt("aac_priming", priming).commit()
        val pcm = arrayOfNulls<ShortArray>(names.size)
        var skipped = 0
        for (i in names.indices) {
            if (yieldRequested) throw Stop("yielded")
            pcm[i] = try {
                val all = decode(File(dayDir, names[i]), fed[i] + priming)
                // decode starts at fed + priming samples; the first priming samples are dropped
                // and at most fed are kept. Example: priming 2,048, fed 480,000 and 482,000
                // decoded give copyOfRange(2,048, 482,000), 479,952 samples, so that file's last
                // segment comes out shorter.
                all.copyOfRange(min(priming, all.size), min(all.size.toLong(), priming + fed[i]).toInt()).also { all.fill(0) }
            } catch (e: Exception) {
                note("skipped ${names[i]}: $e")
                skipped++
                null
            }
        }
        summary.put("skippedFiles", skipped).put("dayComplete", skipped == 0)
        // Segments of unreadable files go; a file that decoded short cuts its last segments.
        val kept = segments.mapNotNull { s ->
            val n = min(s.samples, (pcm[s.file]?.size ?: 0) - s.start)
            if (n <= 0) null else VoiceNightSpans.Segment(s.file, s.start, n, s.wallMs)
        }
        if (kept.isEmpty()) return "no_stored_speech"
        val runs = VoiceNightSpans.runs(kept)
        val runWall = LinkedHashMap<VoiceNightSpans.Run, Long>()
        // runs is read as one entry per kept segment in the same order; each run keeps the wall
        // time of its first segment.
        kept.forEachIndexed { i, s -> runWall.putIfAbsent(runs[i], s.wallMs) }

        val reference = SpeakerOwnerEngine.reference(ctx)
        val pieces = ArrayList<Piece>()
        val engine = try {
            SpeakerOwnerEngine.open(ctx, threads)
        } catch (e: Exception) {
            note("speaker models missing: $e")
            null
        }
        summary.put("speakerModel", if (engine == null) "missing" else "ok")
        // use closes the engine once all pieces are decided.
        engine?.use { speakerPieces(it, reference, runWall, pcm, pieces) }
        // modelOnly stops after the speaker pass, before anything is written.
        if (modelOnly) return "model_only"

        val own: List<Piece>
        val others: List<Piece>
        if (engine == null) {
            // Without the models no voice can be told apart: discovery cannot run, and with an
            // enrolled voice every stored run is heard as the owner's.
            if (reference == null || discoverDev) return "voices_model_missing"
            // Each whole run becomes one owner piece with no embedding.
            own = runWall.map { (run, wall) -> Piece(run, run.start, run.end, wall, null, SpeakerOwnerDecider.Identity.UNDECIDED) }
            others = emptyList()
        } else {
            val embedded = pieces.filter { it.embedding != null }
            val regions = embedded.map {
                SpeakerDayGrouper.Region((it.end - it.start) / SR.toDouble(), it.embedding!!, it.identity)
            }
            // Without a reference, or in discovery dev mode, the day's voices are grouped and
            // saved with sample clips instead of being transcribed.
            if (reference == null || discoverDev) {
                val voices = SpeakerDayGrouper.voices(regions)
                val clips = voices.map { v ->
                    v.regions.sortedWith(CentroidComparator<Int>(embedded, v)).take(VoiceOwnerDiscovery.CLIPS).map { i ->
                        val p = embedded[i]
                        // Each clip starts at a region's start and holds at most CLIP_SAMPLES,
                        // fewer when the region is shorter.
                        pcm[p.run.file]!!.copyOfRange(p.start, min(p.end, p.start + VoiceOwnerDiscovery.CLIP_SAMPLES))
                    }
                }
                val saved = VoiceOwnerDiscovery.save(ctx, day, voices, clips)
                if (discoverDev) VoiceOwnerDiscovery.devCheck(ctx, day, voices)
                summary.put("voices", saved)
                return if (saved > 0) "voices_found" else "voices_none"
            }
            val grouped = SpeakerDayGrouper.group(regions, reference.vector)
            grouped.people.forEachIndexed { i, p -> note("person $i ${formatSpeakerStats(p)}") }
            // grouped.own is read by index, parallel to embedded.
            own = embedded.filterIndexed { i, _ -> grouped.own[i] }
            val ownSet = own.toHashSet()
            // Pieces without an embedding can't be grouped, so they go with the others.
            others = pieces.filter { it !in ownSet }
        }
        summary.put("ownSeconds", own.sumOf { (it.end - it.start).toLong() } / SR)

        val timeline = JSONObject()
        summary.put("timeline", timeline)
        check(tmp.isDirectory || tmp.mkdirs())
        // The owner's parts are named after the day and the others' after day_heard, which keeps
        // their files apart in tmp.
        val ownParts = if (own.isEmpty()) emptyList() else parts(own, ArrayList(others), timeline, tmp, day, own)
        val heardParts = if (others.isEmpty()) emptyList() else parts(others, ArrayList(own), timeline, tmp, day + "_heard", others)
        // Room is checked for all parts before any is written; when short, the notice holds later
        // plans back until it is cleared.
        val required = NightStorageBudget.required((ownParts + heardParts).map { it.samples.toLong() }, RESERVE_BYTES)
        if (!NightStorageBudget.hasRoom(StatFs(tmp.path).availableBytes, required)) {
            NightStorageNotice.blocked(ctx, day, required)
            return "storage_low"
        }
        NightStorageNotice.clear(ctx, day)
        for (part in ownParts + heardParts) writePart(part, pcm)
        // The decoded audio is zeroed once the parts hold what they need.
        pcm.forEach { it?.fill(0) }

        val out = outDir(ctx)
        // The owner's parts use the run's pace; others' parts always use HEARD_PACE.
        val ownLines = hear(ctx, ownParts, pace, note, bm)
        val ownFile = File(out, "${day}_own.jsonl")
        // One JSON object per line; writeNightText reads this file back.
        writeAtomic(ctx, ownFile, ownLines.joinToString("") { it.toString() + "\n" })
        val heardLines = hear(ctx, heardParts, HEARD_PACE, note, bm)
        val heardFile = File(out, "${day}_heard.jsonl")
        writeAtomic(ctx, heardFile, heardLines.joinToString("") { it.toString() + "\n" })
        summary.put("ownLines", ownLines.size).put("heardLines", heardLines.size)
        // Others' lines go to the day's quarantine only while it holds no live lines.
        summary.put("quarantine", when {
            heardLines.isEmpty() -> "none"
            hasLiveQuarantine(ctx, day) -> "kept_live"
            else -> writeHeardQuarantine(ctx, day, heardFile)
        })
        // The text file is built from the own file just saved, so it holds the same lines.
        writeNightText(ctx, day, ownFile)
        summary.put("textWritten", true)
        return "done"
    }

    // Decides each region of each run; the pieces keep their embedding for grouping.
    private fun speakerPieces(
        engine: SpeakerOwnerEngine, reference: WeSpeakerReference?,
        runWall: Map<VoiceNightSpans.Run, Long>, pcm: Array<ShortArray?>, pieces: MutableList<Piece>,
    ) {
        val decider = if (reference != null) engine.decider(reference) else engine.embedder()
        val vectors = HashMap<SpeakerOwnerDecider.Region, FloatArray>()
        for ((run, wall) in runWall) {
            val samples = pcm[run.file]!!
            var at = run.start
            while (at < run.end) {
                if (yieldRequested) throw Stop("yielded")
                // Chunks are SPEAKER_CHUNK samples; the last one of a run can be shorter.
                val chunk = samples.copyOfRange(at, min(run.end, at + SPEAKER_CHUNK))
                // Example: at 160,000 samples past run.start the chunk begins 160,000 / 16 =
                // 10,000 ms after the run's wall time.
                val chunkWall = wall + (at - run.start) / (SR / 1000)
                val rows = engine.segmentation(chunk)
                // The wall time is passed as chunkWall × 16, and active lets the decider stop
                // early once a yield is asked.
                val regions = decider.decide(chunk, rows.rows, rows.offset, chunkWall * (SR / 1000),
                    active = { !yieldRequested }, embedded = MultiTargetFunction(vectors, 2) as (SpeakerOwnerDecider.Region, FloatArray) -> Unit)
                for (r in regions) {
                    // Region bounds are relative to the chunk, so at is added to make them
                    // positions in the file; the vector is looked up by region in vectors, null if
                    // none was stored.
                    pieces += Piece(run, at + r.start, at + r.end, chunkWall + r.start / (SR / 1000), vectors[r], r.identity)
                }
                // Each chunk copy is zeroed once it has been used.
                chunk.fill(0)
                at += chunk.size
            }
        }
    }

    // Lays the part's spans out as little-endian PCM with silence in the gaps.
    private fun writePart(part: Part, pcm: Array<ShortArray?>) {
        val bytes = ByteBuffer.allocate(part.samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        val shorts = bytes.asShortBuffer()
        for (p in part.picks) {
            // ByteBuffer.allocate starts zeroed, so whatever no span covers stays silent; each
            // span is copied in at its from offset.
            shorts.position(p.from.toInt())
            shorts.put(pcm[p.span.file]!!, p.span.start, p.span.end - p.span.start)
        }
        part.pcm.outputStream().use { it.write(bytes.array()) }
        // The array is zeroed once it is on disk.
        bytes.array().fill(0)
    }

    // Hears each part through the recognizer. A session that ends before its input is fed is
    // started again where it stopped, as long as it got further.
    private fun hear(ctx: Context, parts: List<Part>, pace: Double, note: (String) -> Unit, bm: BatteryManager): List<JSONObject> {
        val lines = ArrayList<JSONObject>()
        for (part in parts) {
            // Checked before every part, so a draining battery ends the night between parts rather
            // than mid-session.
            if (!bm.isCharging && battery(ctx) < MIN_BATTERY_PERCENT) throw Stop("battery_low")
            // The mapping stays valid after the file is closed.
            val buf = RandomAccessFile(part.pcm, "r").use { f ->
                f.channel.map(FileChannel.MapMode.READ_ONLY, 0, f.length()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            }
            var from = 0
            while (true) {
                val heard = transcribe(ctx, buf, pace, note, from)
                for (f in heard.finals) for ((at, text, _) in sentences(f, part.picks)) {
                    lines += JSONObject().put("at", at).put("text", text)
                }
                // Only a session_end before the end of input is resumed; eof or any other reason
                // moves on to the next part.
                if (heard.reason != "session_end" || heard.written >= buf.limit()) break
                // Each resume must start further on: a session from 9,600,000 ending at 14,400,000
                // resumes there, while one that got no further stops the night.
                if (heard.written <= from) {
                    throw Stop("recognizer_ended_early at=${heard.written / SR}s of ${buf.limit() / SR}s")
                }
                from = heard.written.toInt()
            }
        }
        // Lines from all parts are sorted by NightTextAtComparator before they are returned.
        return lines.sortedWith(NightTextAtComparator())
    }

    /**
     * Replaces file with text through AtomicFile: the old content stays until finishWrite, and
     * failWrite drops a partial write before the error is rethrown.
     */
    private fun writeAtomic(ctx: Context, file: File, text: String) = synchronized(AccountStorage) {
        AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (e: Exception) {
            atomic.failWrite(stream)
            throw e
        }
    }

    /**
     * True from a successful start until the run's thread ends.
     */
    fun isRunning(): Boolean = running.get()
}
