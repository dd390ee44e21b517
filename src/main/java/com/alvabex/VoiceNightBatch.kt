package com.alvabex

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.BatteryManager
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONObject

object VoiceNightBatch {
    const val MIN_BATTERY_PERCENT = 30
    private const val MAX_ATTEMPTS = 3

    const val PACE = 2.0
    private const val HEARD_PACE = 4.0
    private const val TAG = "NightBatch"

    private const val SR = 16000
    /**
     * 1320 × 16,000 = 21,120,000 samples, which is 22 minutes.
     */
    private const val PART_SAMPLES = 1320L * SR
    /**
     * 8,000 samples is 0.5 s at 16 kHz; GAP is 1.5 s.
     */
    private const val PAD = 8000
    private const val GAP = 24000

    private const val NO_TEXT_MS = 5L * 60_000L
    private const val LINE_GAP_MS = 30L * 1_000L
    private const val PREFS = "voice_night_batch"

    private val running = AtomicBoolean()

    @Volatile
    private var endCurrent: ((String) -> Unit)? = null

    @Volatile
    private var yieldRequested = false
    @Volatile
    private var yieldReason = ""
    private var activeRunToken: Any? = null
    @Volatile
    private var tmpDirOfRun: File? = null
    private fun battery(ctx: Context): Int {
        return (ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    private fun countAttempt(ctx: Context, day: String, by: Int) = runCatching {
        val p = AccountStorage.preferences(ctx, PREFS)
        // The owner check and the write share one lock, so the owner cannot change in between.
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
            p.edit()
                .putInt("attempts_$day", max(0, p.getInt("attempts_$day", 0) + by))
                .commit()
        }
    }

    private fun countFrames(f: File): Long {
        val e = MediaExtractor()
        try {
            e.setDataSource(f.path)
            check(e.trackCount > 0) { "no_audio_track" }
            e.selectTrack(0)
            var n = 0L
            do {
                // Counts compressed samples of track 0, not PCM samples; an empty track gives 0.
                if (e.sampleTime < 0) break
                n++
            } while (e.advance())
            return n
        } finally {
            e.release()
        }
    }

    private class DecodeState(var out: ShortArray, var len: Int = 0, var eos: Boolean = false)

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
            while (!st.eos) {
                var progressed = false
                while (!inDone) {
                    val ix = c.dequeueInputBuffer(0)
                    if (ix < 0) break
                    val buf = c.getInputBuffer(ix)!!
                    val n = e.readSampleData(buf, 0)
                    // A negative size means the track is exhausted, so an empty buffer carries the
                    // end-of-stream flag.
                    if (n < 0) {
                        c.queueInputBuffer(ix, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inDone = true
                    } else {
                        c.queueInputBuffer(ix, 0, n, e.sampleTime, 0)
                        // The sample time must be read before advance(), which moves it to the
                        // next sample.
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
                    // 2,000 stalls of 5 ms each means about 10 s with no output before the decode
                    // is abandoned.
                    if (++stalls >= 2_000) error("decoder_stalled")
                } else stalls = 0
            }
            // The returned array length always equals the number of decoded samples.
            return if (st.len == st.out.size) st.out else {
                val x = st.out.copyOf(st.len); Y3.i_2.X(st.out); x
            }
        } finally {
            c?.let {
                try {
                    // Errors from stop() are ignored so that release() always runs.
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
                // Only mono 16 kHz output is accepted; anything else throws, and the codec and
                // extractor are still released.
                check(fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 && fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) == SR) {
                    "decoded_format_$fmt"
                }
                return true
            }
            oi >= 0 -> {
                val ob = c.getOutputBuffer(oi)!!
                // Limits the view to the valid bytes, which are read as little-endian 16-bit PCM.
                ob.position(info.offset); ob.limit(info.offset + info.size)
                val sb = ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val need = st.len + sb.remaining()
                // Grows by at least 60 s (960,000 samples) at a time so long files are not copied
                // on every buffer.
                if (need > st.out.size) st.out = st.out.copyOf(max(st.out.size + SR * 60, need))
                sb.get(st.out, st.len, sb.remaining()); st.len = need
                c.releaseOutputBuffer(oi, false)
                // The flag is checked after the copy, so data in the last buffer is kept.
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
        // A missing or empty file, blank lines and read errors give false, but a line that fails
        // to parse gives true.
        lines.filter { !it.isBlank() }.any { line ->
            runCatching { JSONObject(line).optString("source") != "night" }.getOrDefault(true)
        }
    }.getOrDefault(false)

    // Deletes records older than 90 days.
    private fun pruneRecords(ctx: Context, dir: File) {
        // 90 days is 7,776,000,000 ms. The lock is taken only when there is something to delete.
        oldRecords(dir, VoiceDaySpeechStore.day(System.currentTimeMillis() - 90L * 86_400_000L))
            .takeIf { it.isNotEmpty() }
            ?.let { old ->
                synchronized(AccountStorage) {
                    AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                    old.forEach { it.delete() }
                }
            }
    }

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
            t4.o_2.w(end, "failed") -> 3L
            end == "registration_required" -> 4L
            end == "battery_low" -> 5L
            else -> 6L
        }
        // Dashes are removed so the day becomes a number; a day that still isn't numeric gives 0.
        val nightDay = day.replace("-", "").toLongOrNull() ?: 0L
        SttDiagnostics.nightBatch(
            ctx,
            Y3.A_2.Q(
                "night_day" to nightDay,
                "night_result" to result,
                "duration_ms" to ms,
                "battery_start" to batteryStart,
                "battery_end" to batteryEnd,
                "own_seconds" to ownSeconds
            )
        )
    }
}
