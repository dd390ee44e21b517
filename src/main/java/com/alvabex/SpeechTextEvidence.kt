/*
 * Tracks voiced speech that has produced no text and reports each timeout as a strike. Closed
 * segments add capped voiced time to a sliding window. Once the window total reaches minVoicedMs,
 * a pending time is set. check returns 1, or 2 after enough strikes, when timeoutMs passes with no
 * onText call. onText and reset clear the window, the pending time and the strikes.
 */
package com.alvabex

import java.util.ArrayDeque

class SpeechTextEvidence(
    private val minVoicedMs: Long = 5_000,
    private val timeoutMs: Long = 25_000,
    private val strikesToEscalate: Int = 2,
    private val speechWindowMs: Long = 60_000
) {
    private var pendingSpeechAt = -1L
    private var strikes = 0
    private val recentSpeech = ArrayDeque<Pair<Long, Long>>()
    private var recentVoicedMs = 0L
    private var textAt = -1L

    @Synchronized
    fun onSegmentClosed(nowMs: Long, voicedMs: Long, startedAtMs: Long = nowMs) {
        // Segments with no voiced time are ignored, and so are segments that started at or before
        // the last text time, so speech from before the text arrived isn't counted.
        if (voicedMs <= 0L || (textAt >= 0L && textAt >= startedAtMs)) return
        // Entries older than speechWindowMs relative to nowMs are removed together with their
        // credit.
        while (recentSpeech.isNotEmpty() && nowMs - recentSpeech.first().first > speechWindowMs) {
            recentVoicedMs -= recentSpeech.removeFirst().second
        }
        // Credit at most minVoicedMs per closed segment.
        val credited = voicedMs.coerceAtMost(minVoicedMs)
        recentSpeech.addLast(nowMs to credited)
        recentVoicedMs += recentSpeech.last().second
        // Keep the ledger bounded in size.
        while (recentSpeech.size > 256) recentVoicedMs -= recentSpeech.removeFirst().second
        // With the defaults, one segment of 5000 ms or more sets the pending time. Shorter
        // segments add up instead; for example, 3000 ms and then 2000 ms within a minute.
        if (pendingSpeechAt < 0 && recentVoicedMs >= minVoicedMs) pendingSpeechAt = nowMs
    }

    @Synchronized
    fun onText(nowMs: Long = -1L) {
        pendingSpeechAt = -1L
        strikes = 0
        recentSpeech.clear()
        recentVoicedMs = 0L
        // The default of -1 turns off the start-time filter in onSegmentClosed.
        textAt = nowMs
    }

    @Synchronized
    fun reset() {
        pendingSpeechAt = -1L
        strikes = 0
        recentSpeech.clear()
        recentVoicedMs = 0L
        textAt = -1L
    }

    @Synchronized
    fun check(nowMs: Long): Int {
        if (pendingSpeechAt < 0 || nowMs - pendingSpeechAt < timeoutMs) return 0
        pendingSpeechAt = -1L
        recentSpeech.clear()
        recentVoicedMs = 0L
        // With strikesToEscalate 2, the first expiry returns 1 and later ones return 2 until
        // onText or reset sets strikes back to zero.
        strikes++
        return if (strikes >= strikesToEscalate) 2 else 1
    }

    @get:Synchronized
    val strikeCount: Int get() = strikes
}
