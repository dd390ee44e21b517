package com.alvabex

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import com.alvabex.collectioncontrol.AccountStorage
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object VoiceNightBatch {
    private var activeRunToken: Any? = null
    @Volatile
    private var endCurrent: ((String) -> Unit)? = null
    private val running: AtomicBoolean = AtomicBoolean()
    @Volatile
    private var yieldReason: String = ""

    private fun formatSpeakerStats(person: SpeakerDayGrouper.Person): CharSequence =
        String.format("%.0fs/%.2f", person.seconds, person.similarity)

    // Stores a copy of the vector, so later changes to the caller's array don't reach the map.
    private fun putVector(vectors: HashMap<SpeakerOwnerDecider.Region, FloatArray>, region: SpeakerOwnerDecider.Region, vector: FloatArray) {
        vectors[region] = vector.copyOf()
    }

    // Body of the batch thread: runs the batch, then always clears the running state,
    // releases the wake lock and reports the outcome.
    private fun finishBatchThread(ctx: Context, dayUtc: String, delayOverride: Int?, pace: Double, threads: Int, modelOnly: Boolean, label: String, discoverDev: Boolean, onFinished: ((String) -> Unit)?, voiceLock: PowerManager.WakeLock, resume: Boolean) {
        // This stays empty if run throws, so no reconcile and no chain happen, and onFinished
        // receives an empty string.
        var outcome = ""
        try {
            outcome = run(ctx, dayUtc, delayOverride, pace, threads, modelOnly, label, discoverDev)
        } catch (e: Throwable) {
            Log.e("NightBatch", "night batch thread", e)
            NightReport.end(ctx, dayUtc, label, JSONObject().put("end", "failed:" + e.javaClass.simpleName + ":"), yieldReason, -1)
        } finally {
            // Cleared under the same lock before any chain or resume intent is sent, so the
            // running flag is already false by then.
            synchronized(running) { activeRunToken = null; endCurrent = null; running.set(false) }
            if (outcome == "done") {
                try {
                    NativeBatchWork.enqueueReconcile(ctx, "night_batch", dayUtc)
                } catch (e: Exception) {
                    Log.w("NightBatch", "report wake-up: ", e)
                }
                // Chain into another batch run, unless a caller waits on the result or
                // the run was started manually: manual runs never chain.
                if (onFinished == null && label != "manual" && done(ctx, dayUtc) && VoicePipeSttService.isRunning()) {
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
            // Released only if still held, and a failure here is ignored so the resume and the
            // callback still run.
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
                onFinished.invoke(if (outcome == "done" && !done(ctx, dayUtc)) "summary_missing" else outcome)
            } catch (e: Exception) { Log.w("NightBatch", "onFinished: ", e) }
        }
    }

    // Spans laid end to end into one PCM file; expectedMs is the part's total length.
    class Part(val tag: String, val picks: List<Placed>, val pcm: File, val expectedMs: Int)

    // A span and the [from, to] range it takes up within its part's audio.
    class Placed(val span: VoiceNightSpans.Span, val from: Long, val to: Long)

    // A transcription result: its timed words, its full text and when it was heard.
    class Final(val words: List<Pair<String, Long>>, val content: String, val heardAt: Long)

    // Sorts all pieces by wall time, turns them into spans and packs the spans into parts,
    // each filled until it reaches its length cap, with a gap after every span.
    private fun parts(pieces: List<Piece>, mainPieces: ArrayList<Piece>, timeline: JSONObject, day: File, dayUtc: String, sttNorm: List<Piece>): List<Part> {
        /**
         * Held as a set so the membership test for each piece does not scan the list.
         */
        val lifted = sttNorm.toHashSet()
        val curve: List<VoiceNightSpans.Span> = VoiceNightSpans.spans(
            (pieces + mainPieces).sortedBy { it.wallMs }.map { VoiceNightSpans.Region(it.run, it.start, it.end, it.wallMs, it in lifted) },
            8000)
        timeline.put(dayUtc + "Spans", curve.size)
        val partsOut = ArrayList<Part>()
        var i = 0
        while (i < curve.size) {
            val pick = ArrayList<Placed>()
            var used = 0L
            // A part always takes at least one span, and the cap is checked before each span is
            // added, so a part can run past it. At 16 units per ms, the cap of 21,120,000 is 22
            // minutes and the 24,000 gap is 1.5 s.
            while (i < curve.size && used < 21_120_000L) {
                val spn = curve[i]
                val d = spn.end - spn.start
                pick.add(Placed(spn, used, used + d))
                used += d + 24_000
                i++
            }
            // The stored length includes the gap after the last span.
            partsOut.add(Part(dayUtc, pick, File(day, dayUtc + "_" + partsOut.size + ".pcm"), used.toInt()))
        }
        return partsOut
    }

    // Logs the line and appends it, stamped with the current time, to the given file.
    internal fun note(store: File, line: String) {
        Log.i("NightBatch", line)
        runCatching { store.appendText("" + System.currentTimeMillis() + " " + line + "\n") }
    }

    // Maps a result's words back to wall time through the spans they fall in (16 units of
    // part audio per millisecond) and joins them into sentences; a gap over 30 s starts a
    // new one. Without words, the whole text becomes one sentence at the span nearest heardAt.
    private fun sentences(heard: Final, placed: List<Placed>): List<Triple<Long, String, Int>> {
        if (heard.words.isEmpty()) {
            val i = spanAt(placed, heard.heardAt)
            // placed must not be empty, because minBy throws NoSuchElementException on an empty
            // range.
            return listOf(Triple(placed[i].span.wallMs, heard.content, i))
        }
        val out = ArrayList<Triple<Long, StringBuilder, Int>>()
        var prev = Long.MIN_VALUE
        for (word in heard.words) {
            val at = word.second
            val i = spanAt(placed, at)
            val body = placed[i]
            // Offsets in a gap or outside the span are clamped to its bounds. For example, a word
            // at 64,000 in a span placed from 48,000 with wallMs 1,000,000 lands at 1,001,000.
            val wallMs = body.span.wallMs + (at - body.from).coerceIn(0L, body.to - body.from) / 16
            // The isEmpty test comes first, so the subtraction from Long.MIN_VALUE never runs and
            // cannot overflow.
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
            when { at < spn.from -> spn.from - at; at > spn.to -> at - spn.to; else -> 0L }
        }
}
