/*
 * Accumulates speech-to-text pipeline counters (PCM and voiced samples, partial and final texts,
 * saved items, UI events) and the clock time of the latest audio, voice, text and UI activity.
 * Each diagnostic event becomes a numeric map of those totals plus the caller's extras. The
 * counting methods only update state. event decides whether to emit, and drops a repeat of the
 * same kind with the same signature inside its window, counting it in omitted. Every public method
 * is synchronized on the instance, so counters and per-kind history stay consistent across
 * threads.
 */
package com.alvabex

class SttDiagnosticTrace(private val clock: () -> Long) {
    private var pcmSamples = 0L
    private var voicedSamples = 0L
    private var partials = 0L
    private var finals = 0L
    private var savedKeep = 0L
    private var savedQuarantine = 0L
    private var uiEvents = 0L
    /**
     * -1 means no activity has been seen yet; age() reports it as -1 rather than as a time since
     * clock zero.
     */
    private var pcmAt = -1L
    private var voiceAt = -1L
    private var textAt = -1L
    private var uiAt = -1L
    private var omitted = 0L
    /**
     * Holds the time of the last emitted event of each kind, not of dropped repeats, so the
     * suppression window runs from the last emission.
     */
    private val lastEvent = LinkedHashMap<SttDiagnosticEvent, Long>()
    private val lastSignature = LinkedHashMap<SttDiagnosticEvent, List<Long?>>()

    @Synchronized
    fun audio(samples: Int, voicedSamples: Int) {
        pcmSamples += samples.coerceAtLeast(0)
        if (samples > 0) pcmAt = clock()
        // The voiced part is clamped to the range 0..samples, so audio(100, 150) adds 100 voiced
        // samples, and a negative samples value adds 0 to both totals.
        this.voicedSamples += voicedSamples.coerceIn(0, samples.coerceAtLeast(0))
        if (voicedSamples > 0) voiceAt = clock()
    }

    @Synchronized
    fun voice(samples: Int) {
        voicedSamples += samples.coerceAtLeast(0)
        if (samples > 0) voiceAt = clock()
    }

    @Synchronized
    fun text(final: Boolean) {
        if (final) finals++ else partials++
        textAt = clock()
    }

    @Synchronized
    fun saved(count: Int, quarantined: Boolean) {
        // A negative count adds nothing to either total.
        if (quarantined) savedQuarantine += count.coerceAtLeast(0)
        else savedKeep += count.coerceAtLeast(0)
    }

    @Synchronized
    fun ui() {
        uiEvents++
        uiAt = clock()
    }

    @Synchronized
    fun event(kind: SttDiagnosticEvent, extra: Map<String, Long> = emptyMap()): Map<String, Long>? {
        val now = clock()
        val previous = lastEvent[kind]
        // Duplicate signature is per event type, so unrelated events never share a history.
        val signature = listOf(
            extra["stream"],
            extra["error_code"],
            extra["failure_kind"],
            extra["feature_status"]
        )
        // Counting and saving kinds get a 60 s window and all other kinds 1 s, so frequent events
        // are thinned harder.
        val repetitiveWindowMs = when (kind) {
            SttDiagnosticEvent.PARTIAL,
            SttDiagnosticEvent.FINAL,
            SttDiagnosticEvent.UI_TEXT,
            SttDiagnosticEvent.SAVE_KEEP,
            SttDiagnosticEvent.SAVE_QUARANTINE,
            SttDiagnosticEvent.SEGMENT_CLOSED,
            SttDiagnosticEvent.ROUTE_PENDING -> 60_000L
            else -> 1_000L
        }
        // A repeat is dropped only if this kind was emitted before, the signature is equal, and
        // the elapsed time is in [0, window). A clock that stepped back gives a negative gap, so
        // the event is emitted. For example, FINAL at 1 000 followed by the same signature at 30
        // 000 is dropped, while one at 61 000 is emitted.
        if (previous != null && lastSignature[kind] == signature &&
            now - previous in 0 until repetitiveWindowMs
        ) {
            omitted++
            return null
        }
        lastEvent[kind] = now
        lastSignature[kind] = signature
        // Extras outside numericKeys are discarded and values are clamped to ±9e18. Because the
        // right-hand map of + wins, a caller-supplied key such as pcm_samples is replaced by the
        // tracked total.
        val payload = extra
            .filterKeys(numericKeys::contains)
            .mapValues { (_, value) -> value.coerceIn(-9_000_000_000_000_000L, 9_000_000_000_000_000L) }
        return payload + mapOf(
            "pcm_samples" to pcmSamples,
            "voiced_samples" to voicedSamples,
            "partials" to partials,
            "finals" to finals,
            "saved_keep" to savedKeep,
            "saved_quarantine" to savedQuarantine,
            "ui_events" to uiEvents,
            "pcm_age_ms" to age(now, pcmAt),
            "voice_age_ms" to age(now, voiceAt),
            "text_age_ms" to age(now, textAt),
            "ui_age_ms" to age(now, uiAt),
            "omitted_events" to omitted
        )
    }

    /**
     * The age is floored at 0, so a clock that moved backwards reads as 0 rather than a negative
     * age.
     */
    private fun age(now: Long, at: Long) = if (at < 0L) -1L else (now - at).coerceAtLeast(0L)

    companion object {
        // This is the allowlist for caller extras; any other key is left out of the emitted
        // payload.
        val numericKeys = setOf(
            "flags", "stream", "generation", "audio_session", "queue_depth",
            "writer_state", "writer_bytes", "writer_age_ms", "queue_drops",
            "feature_status", "failure_kind", "error_code", "retry_delay_ms",
            "duration_ms", "count", "voiced_ms", "preload", "pcm_samples",
            "voiced_samples", "partials", "finals", "saved_keep",
            "saved_quarantine", "ui_events", "pcm_age_ms", "voice_age_ms",
            "text_age_ms", "ui_age_ms", "omitted_events", "app_version",
            "engine_version", "engine_updated_ms", "sdk", "mic_permission",
            "interactive", "power_save", "device_idle",
            "notification_permission", "previous_exit_reason",
            "previous_exit_status", "previous_exit_at_ms", "input_level",
            "vad_available", "onset_threshold",
            "night_day", "night_result", "battery_start", "battery_end",
            "own_seconds",
            "trigger_code", "outcome_code", "reason_code",
            "collection_running", "battery_level", "charging", "day_complete",
            "stored_sec",
            "own_lines", "heard_lines", "skipped_files", "text_written",
            "attempts", "exact_alarm_permission", "alarm_kind", "alarm_mode",
            "delay_ms", "free_mb", "collect_sec",
            "saving_enabled", "night_done"
        )
    }
}
