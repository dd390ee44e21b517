package com.alvabex

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Decides which daily voice totals still need reporting. Every input is
 * injected: the stored and acknowledged totals as lookups by ISO date
 * (`yyyy-MM-dd`, `null` = nothing kept) and the clock as epoch millis.
 */
internal object VoiceTimeReport {

    const val ACK_PREFIX = "voice_synced_sec_"

    /** One day's total: the ISO `yyyy-MM-dd` date and spoken seconds on it. */
    data class Day(val date: String, val seconds: Long)

    /** Day boundaries follow Seoul's civil date. */
    private val seoulZone: ZoneId = ZoneId.of("Asia/Seoul")

    /**
     * Days from today back 30 days whose stored total (0..86400 s) is
     * unreported, newest first. Today is always returned when it has a valid
     * total; earlier days are skipped once their acknowledged total equals the
     * stored one.
     */
    fun pending(
        nowMs: Long,
        stored: (isoDate: String) -> Long?,
        acknowledged: (isoDate: String) -> Long?,
    ): List<Day> {
        /**
         * Converting to Seoul time makes the day roll over at midnight there, whatever the
         * device's time zone.
         */
        val today: LocalDate = Instant.ofEpochMilli(nowMs).atZone(seoulZone).toLocalDate()
        /**
         * Covers 31 days, from today (0) back to 30, so the list stays newest first.
         */
        return (0L..30L).mapNotNull { daysAgo ->
            val date = today.minusDays(daysAgo).toString()
            val seconds = stored(date) ?: return@mapNotNull null
            // A total outside 0..86400, more than one day's seconds, is dropped rather than
            // reported.
            if (seconds !in 0L..86_400L) return@mapNotNull null
            // Today's acknowledgement is never looked up, so today is returned even if it was
            // already reported.
            val state = if (daysAgo == 0L) null else acknowledged(date)
            if (state != null && state == seconds) return@mapNotNull null
            Day(date, seconds)
        }
    }
}
