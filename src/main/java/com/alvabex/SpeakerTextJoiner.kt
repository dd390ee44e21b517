/*
 * Buffers speech-recognition texts and, in drain, releases them in arrival order, split into runs
 * of words that the router puts on the same speaker lane. A text is released once its end is at or
 * before the earliest pending reservation start, or at or before committed when nothing is
 * pending. Speaker spans arrive through reserve and resolve, and submitted records which audio is
 * already checked; commit and the output point prune that history. Words that overlap no span and
 * lie in unchecked audio get late checks over the gaps; a worker takes them with takeLateCheck and
 * settles them with resolveLate, failLate or lateAudioUnavailable. Every public method that
 * changes state is synchronized on the joiner.
 */
package com.alvabex

import kotlin.math.max
import kotlin.math.min

/**
 * Joins speech-recognition text with speaker spans and emits it in arrival order.
 * Late check results can fill gaps only.
 */
class SpeakerTextJoiner(firstSample: Long, private val observed: ((Trace) -> Unit)? = null) {
    /**
     * other is true for a run on the OTHER lane; auditId matches the Trace id, or is 0 when there
     * is no observer.
     */
    data class Output(val other: Boolean, val text: String, val final: Boolean = true, val auditId: Long = 0)

    /** Unchanged input and times behind speech-recognition output. */
    data class Trace(
        val id: Long,
        val originalWords: List<SpeakerWordTextRouter.Word>,
        val fallback: String,
        val end: Long,
        val timeStatus: String,
        val expired: Boolean,
        val forced: Boolean,
        val spans: List<SpeakerWordTextRouter.Span>,
        val routed: List<SpeakerWordTextRouter.Routed>,
        val lateChecks: List<Long> = emptyList(),
        val lateOutcomes: List<String> = emptyList(),
        val lateSpans: List<SpeakerWordTextRouter.Span> = emptyList(),
        val lateWords: List<Int> = emptyList()
    )

    /**
     * words is empty when the offered times were missing or invalid, and drain then outputs
     * fallback as one piece.
     */
    class Text(
        val words: List<SpeakerWordTextRouter.Word>,
        val fallback: String,
        val end: Long,
        val arrived: Long,
        val originalWords: List<SpeakerWordTextRouter.Word>,
        val timeStatus: String
    ) {
        /** List only after the check is asked for the first time. Empty list: no check is needed. */
        var late: List<Long>? = null
        /**
         * Holds the now value of the drain that first requested checks; LATE_TIMEOUT_MS is counted
         * from it.
         */
        var lateAt = 0L
        /**
         * Indices of the words that asked for a check; stays empty when no check was created, so
         * late spans then reroute nothing.
         */
        var lateWords: Set<Int> = emptySet()
    }
    /**
     * Counts reservations not yet resolved, dropped by finishInput or cleared by close.
     */
    @Synchronized fun pendingModels() = pending.size
    @Synchronized fun pendingTexts() = texts.size
    /**
     * Counts late checks still in lates whose outcome is "pending".
     */
    @Synchronized fun pendingLateChecks() = lates.values.count { !it.done }
    var joinedWords = 0L
        private set
    var timedOutTexts = 0L
        private set
    var lateRequested = 0L
        private set
    var lateTimedOut = 0L
        private set

    /**
     * While submitted is false, the range counts as covered from start onward without end in
     * covered and gaps.
     */
    data class Pending(val start: Long, var submitted: Boolean = false)
    data class LateCheck(val id: Long, val start: Long, val end: Long)
    /** A later check result can add spans only inside its selected range. */
    class Late(val gaps: List<LongArray>) {
        val spans = mutableListOf<SpeakerWordTextRouter.Span>()
        var outcome = "pending"
        /**
         * Any outcome other than "pending" is final, and settle ignores later results.
         */
        val done get() = outcome != "pending"
    }

    private val first = firstSample
    /**
     * Keyed by reservation id; resolve removes entries and finishInput drops unsubmitted ones,
     * which lifts the hold they put on drain.
     */
    private val pending = LinkedHashMap<Long, Pending>()
    private val checked = ArrayList<LongArray>() // No check is needed here.
    /**
     * Speaker spans from resolve; drain clips them to each text's end and drops them once they end
     * at or before outputThrough.
     */
    private val spans = ArrayList<SpeakerWordTextRouter.Span>()
    private val texts = ArrayDeque<Text>()
    private val lateQueue = ArrayDeque<LateCheck>()
    private val lates = HashMap<Long, Late>()
    /**
     * Late-check windows never reach past this point, and old checked ranges are pruned relative
     * to it.
     */
    private var committed = first
    private var outputThrough = first // Start of the last word already output.
    /**
     * Set by finishInput; after it, drain no longer requests or waits for late checks.
     */
    private var ending = false
    private var closed = false
    /**
     * Pre-decremented, so late check ids are -1, -2, and so on.
     */
    private var lateSequence = 0L
    private var auditSequence = 0L

    @Synchronized fun reserve(id: Long, start: Long) {
        check(!closed); require(!pending.containsKey(id)); pending[id] = Pending(start)
    }

    /** Speaker result for a reserved range. Spans already behind the output are dropped. */
    @Synchronized fun resolve(id: Long, result: List<SpeakerWordTextRouter.Span>) {
        // Unknown, already resolved or dropped ids are ignored, so their spans are lost.
        pending.remove(id) ?: return
        // A span such as [0, 900] with outputThrough 1 000 is dropped, because no text still to be
        // output can use it.
        spans += result.filter { it.end > outputThrough }
    }

    /** Marks audio as submitted and records its range as checked. */
    @Synchronized fun submitted(id: Long, start: Long, end: Long) {
        pending[id]?.submitted = true
        if (end <= start) return
        val last = checked.lastOrNull()
        // Only the last range is merged. Ranges that overlap or touch merge: [0, 100] plus (100,
        // 150) gives [0, 150], while (200, 300) is appended.
        if (last != null && start <= last[1] && end >= last[0]) {
            last[0] = min(last[0], start); last[1] = max(last[1], end); return
        }
        checked += longArrayOf(start, end)
    }

    /**
     * isBehindCommit reads committed, so the assignment must come before removeAll.
     */
    @Synchronized fun commit(end: Long) { require(end >= committed); committed = end; checked.removeAll { isBehindCommit(this, it) } }
    /**
     * Unlike commit, this accepts any end; dropping unsubmitted reservations stops them from
     * holding back drain.
     */
    @Synchronized fun finishInput(end: Long) { committed = end; ending = true; pending.entries.removeAll { !it.value.submitted } }
    @Synchronized fun close() {
        closed = true; pending.clear(); texts.clear(); spans.clear(); checked.clear(); lateQueue.clear(); lates.clear()
    }

    @Synchronized fun offer(words: List<SpeakerWordTextRouter.Word>, fallback: String, end: Long, now: Long) {
        // A blank fallback queues nothing, even if words were given.
        if (closed || fallback.isBlank()) return
        // Word times are usable only inside the text and in ascending order.
        val valid = words.isNotEmpty() &&
            words.all { it.startSample >= 0 && it.startSample < end } &&
            words.zipWithNext().all { (previous, next) -> previous.startSample <= next.startSample }
        // Starts [10, 5] with end 20 are out of order, so words are stored empty and timeStatus is
        // "invalid_word_times"; the raw words are copied only when an observer will read them.
        texts.addLast(
            Text(
                if (valid) words.toList() else emptyList(), fallback, end, now,
                if (observed != null) words.toList() else emptyList(),
                if (words.isEmpty()) "missing_word_times" else if (!valid) "invalid_word_times" else "valid"
            )
        )
    }

    /**
     * With end 300, span [100, 500] becomes [100, 300] and a span starting at 300 is dropped.
     */
    private fun applicable(list: List<SpeakerWordTextRouter.Span>, end: Long) =
        list.filter { it.start < end }.map { it.copy(end = minOf(it.end, end)) }

    /**
     * Ranges overlap when they share more than an endpoint; an unsubmitted reservation covers
     * every range ending after its start.
     */
    private fun covered(from: Long, to: Long) =
        checked.any { it[0] < to && it[1] > from } || pending.values.any { !it.submitted && it.start < to }

    /**
     * Returns the parts of [start, to] outside checked ranges and unsubmitted reservations. For
     * [0, 100] with ranges (20, 40) and (30, 60), the result is [0, 20] and [60, 100].
     */
    private fun gaps(start: Long, to: Long): List<LongArray> {
        var from = start
        val ranges = (checked.map { it[0] to it[1] } + pending.values.filter { !it.submitted }.map { it.start to Long.MAX_VALUE })
            .filter { it.first < to && it.second > from }
            .sortedBy { it.first }
        val result = ArrayList<LongArray>()
        for ((segmentStart, segmentEnd) in ranges) {
            if (segmentStart > from) result += longArrayOf(from, min(segmentStart, to))
            from = max(from, segmentEnd)
        }
        if (from < to) result += longArrayOf(from, to)
        return result
    }

    private fun requestLate(t: Text) {
        // Words without speaker overlap that are not yet covered get a late check.
        val merged = ArrayList<LongArray>(); val wanted = ArrayList<LongArray>(); val words = LinkedHashSet<Int>()
        val routed = SpeakerWordTextRouter.route(t.words, applicable(spans, t.end), t.end)
        for ((index, word) in t.words.withIndex()) {
            // Skipped words already overlap a span, or start more than CHECKED_HORIZON (9 600 000)
            // before committed.
            if (routed[index].keepOverlapSamples > 0 || routed[index].otherOverlapSamples > 0 || word.startSample < committed - CHECKED_HORIZON) continue
            // A word at 1 000 gets end 17 000 when proxyEndSample is 50 000, and end 1 001 when
            // proxyEndSample is 900, so the range is never empty.
            val end = max(word.startSample + 1, minOf(routed[index].proxyEndSample, word.startSample + WORD_SPAN))
            if (!covered(word.startSample, end)) {
                words += index; wanted += longArrayOf(word.startSample, end)
                val last = merged.lastOrNull()
                // Ranges whose starts are at most MERGE_GAP (16 000) after the previous end join
                // one window.
                if (last != null && word.startSample - last[1] <= MERGE_GAP) last[1] = max(last[1], end)
                else merged += longArrayOf(word.startSample, end)
            }
        }
        val times = ArrayList<LongArray>()
        for ((start, end) in merged) {
            // Each window is padded by PAD (4 800) on both sides and clamped to [first,
            // committed].
            var from = max(first, start - PAD)
            var to = min(committed, end + PAD)
            // A short window is widened to MIN_WINDOW (16 000): [45 200, 54 801] becomes [45 200,
            // 61 200] when committed allows it; if clamping still leaves it short, it is skipped.
            if (to - from < MIN_WINDOW) { to = min(committed, from + MIN_WINDOW); from = max(first, to - MIN_WINDOW) }
            if (to - from < MIN_WINDOW) continue
            val last = times.lastOrNull()
            if (last != null && from <= last[1]) last[1] = max(last[1], to) else times += longArrayOf(from, to)
        }
        val ids = ArrayList<Long>()
        for ((start, end) in times) {
            // The window is cut into equal parts of at most MAX_WINDOW (128 000): 200 000 samples
            // give 2 parts of 100 000.
            val size = ((end - start + MAX_WINDOW - 1) / MAX_WINDOW).toInt()
            val length = (end - start + size - 1) / size
            for (part in 0 until size) {
                val partStart = start + part * length; val partEnd = min(end, partStart + length)
                // A trailing part shorter than MIN_WINDOW gets no check.
                val missing = if (partEnd - partStart >= MIN_WINDOW) gaps(partStart, partEnd) else emptyList()
                // A check is created only when an uncovered gap of the part touches a wanted word
                // range.
                if (missing.isNotEmpty() && wanted.any { (start, end) -> missing.any { (lateStart, lateEnd) -> start < lateEnd && end > lateStart } }) {
                    val id = --lateSequence
                    lates[id] = Late(missing)
                    lateQueue.addLast(LateCheck(id, partStart, partEnd))
                    ids += id
                }
            }
        }
        // Setting late to a list, even an empty one, stops drain from requesting checks for this
        // text again.
        lateRequested += ids.size; t.late = ids; t.lateWords = if (ids.isEmpty()) emptySet() else words
    }

    private fun settle(id: Long, outcome: String, result: List<SpeakerWordTextRouter.Span>) {
        // Unknown or already finished checks are ignored.
        val late = lates[id]?.takeUnless { it.done } ?: return
        late.outcome = outcome
        // With gap [100, 200] and result span [150, 400], the kept span is [150, 200] on the
        // result's lane.
        for ((start, end) in late.gaps) for (span in result) {
            val from = max(start, span.start); val to = min(end, span.end)
            if (to > from) late.spans += SpeakerWordTextRouter.Span(from, to, span.lane)
        }
    }

    /** Later result arrived for attached audio. */
    @Synchronized fun resolveLate(id: Long, result: List<SpeakerWordTextRouter.Span>) = settle(id, "verdict", result)
    /** The late check failed. */
    @Synchronized fun failLate(id: Long) = settle(id, "failed", emptyList())

    /** Audio of a late check is gone up to [lostUntil]; that part counts as the other lane. */
    @Synchronized fun lateAudioUnavailable(id: Long, lostUntil: Long = Long.MAX_VALUE, result: List<SpeakerWordTextRouter.Span> = emptyList()) {
        val late = lates[id] ?: return
        // With gaps [0, 100] and [200, 300] and lostUntil 250, the lost spans are OTHER [0, 100]
        // and [200, 250].
        val lost = late.gaps.mapNotNull { (start, end) ->
            if (start < min(end, lostUntil)) SpeakerWordTextRouter.Span(start, min(end, lostUntil), SpeakerWordTextRouter.Lane.OTHER) else null
        }
        settle(id, if (lostUntil == Long.MAX_VALUE) "audio_gone" else "audio_partly_gone", lost + result)
    }

    /** Returns the next queued late check that is still pending, or null. */
    @Synchronized fun takeLateCheck(): LateCheck? {
        // Checks that are no longer pending or were removed are discarded, so a worker never
        // receives them.
        while (true) {
            val check = lateQueue.takeIf { it.isNotEmpty() }?.removeFirst() ?: return null
            if (lates[check.id]?.done == false) return check
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod", "NestedBlockDepth")
    @Synchronized fun drain(now: Long, force: Boolean = false): List<Output> {
        val out = ArrayList<Output>()
        // A text ending after this point could still get speaker spans, so it waits.
        val earliest = pending.values.minOfOrNull { it.start } ?: committed
        fun flush(list: MutableList<String>, source: Long, other: Boolean?) {
            if (list.isEmpty()) return
            out += Output(other == true, list.joinToString(" "), auditId = source); list.clear()
        }
        while (texts.isNotEmpty()) {
            val t = texts.first()
            // 30 000 is measured on the same clock as LATE_TIMEOUT_MS.
            val expired = now - t.arrived >= 30_000L
            // Texts ahead in the queue block later ones, which keeps output in arrival order.
            if (!force && !expired && t.end > earliest) break
            if (!force && !ending && t.words.isNotEmpty()) {
                var ids = t.late
                if (ids == null) { requestLate(t); ids = t.late!!; t.lateAt = now }
                val waiting = ids.filter { lates[it]?.done == false }
                if (waiting.isNotEmpty()) {
                    // Returns early and leaves the text at the head; a later drain resumes once
                    // its checks settle or the timeout passes.
                    if (now - t.lateAt < LATE_TIMEOUT_MS) return out
                    for (id in waiting) lates[id]?.outcome = "timed_out"
                    lateTimedOut += waiting.size
                }
            }
            // Forced or ending drains, and texts without words, mark unfinished checks "stopped".
            for (id in t.late ?: emptyList()) lates[id]?.takeUnless { it.done }?.outcome = "stopped"
            texts.removeFirst()
            if (expired && t.end > earliest) timedOutTexts++
            val auditId = if (observed != null) ++auditSequence else 0L
            var traceSpans = emptyList<SpeakerWordTextRouter.Span>()
            var traceRouted = emptyList<SpeakerWordTextRouter.Routed>()
            var traceLateSpans = emptyList<SpeakerWordTextRouter.Span>()
            // Without usable word times, the fallback text is output whole on the non-OTHER lane.
            if (t.words.isEmpty()) out += Output(false, t.fallback, auditId = auditId)
            else {
                val speaker = applicable(spans, t.end); traceSpans = speaker
                var routed = SpeakerWordTextRouter.route(t.words, speaker, t.end)
                val late = (t.late ?: emptyList()).flatMap { lates[it]?.spans ?: emptyList() }
                val lateRouted = applicable(late, t.end); traceLateSpans = lateRouted
                if (lateRouted.isNotEmpty()) {
                    val alternate = SpeakerWordTextRouter.route(t.words, lateRouted, t.end)
                    // Late routing replaces only the words that asked for a check; all other words
                    // keep the routing from regular spans.
                    routed = routed.mapIndexed { index, word -> if (index in t.lateWords) alternate[index] else word }
                }
                if (observed != null) traceRouted = routed
                var pendingOther: Boolean? = null; val text = ArrayList<String>()
                for (word in routed) {
                    val other = word.lane == SpeakerWordTextRouter.Lane.OTHER
                    // Lanes keep, keep, other, keep yield three outputs: two words, one word, one
                    // word.
                    if (pendingOther != null && pendingOther != other) flush(text, auditId, pendingOther)
                    pendingOther = other; text += word.word.text; joinedWords++
                }
                flush(text, auditId, pendingOther)
            }
            val ids = t.late ?: emptyList()
            val outcomes = ids.map { lates[it]?.outcome ?: "gone" }
            for (id in ids) lates.remove(id)
            // Observer exceptions are swallowed, so the state already updated for this text stays
            // consistent.
            try { observed?.invoke(Trace(auditId, t.originalWords, t.fallback, t.end, t.timeStatus, expired && t.end > earliest, force, traceSpans, traceRouted, ids, outcomes, traceLateSpans, t.lateWords.toList())) } catch (_: Exception) { }
            // Moves to the start of this text's last word and never goes back.
            outputThrough = max(outputThrough, t.words.lastOrNull()?.startSample ?: outputThrough)
            spans.removeAll { isWithinOutput(this, it) }
            checked.removeAll { isBehindOutput(this, it) }
        }
        return out
    }

    companion object {
        /**
         * Window sizes are multiples of this: WORD_SPAN and MIN_WINDOW are 16 000, and MAX_WINDOW
         * is 128 000.
         */
        private const val SR = 16_000L
        const val LATE_TIMEOUT_MS = 20L * 1000
        const val CHECKED_HORIZON = 10L * 60 * SR; const val WORD_SPAN = 1L * SR
        const val MAX_WINDOW = 8L * SR; const val MIN_WINDOW = 1L * SR; const val PAD = 300L * 16
        const val MERGE_GAP = 1L * SR

        /** Called right after commit, so committed is the commit's end. */
        @JvmStatic
        fun isBehindCommit(joiner: SpeakerTextJoiner, checked: LongArray) = checked[1] < joiner.committed - CHECKED_HORIZON

        /**
         * Used in drain to drop spans that end at or before the start of the last output word.
         */
        @JvmStatic
        fun isWithinOutput(joiner: SpeakerTextJoiner, span: SpeakerWordTextRouter.Span) = span.end <= joiner.outputThrough

        /**
         * Keeps checked ranges for MAX_WINDOW behind the output: at outputThrough 200 000, ranges
         * ending at or before 72 000 are dropped.
         */
        @JvmStatic
        fun isBehindOutput(joiner: SpeakerTextJoiner, checked: LongArray) = checked[1] <= joiner.outputThrough - MAX_WINDOW
    }
}
