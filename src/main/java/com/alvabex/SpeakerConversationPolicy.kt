/*
 * Classifies speech as SELF, OTHER or UNDECIDED and decides which transcript pieces to drop.
 * aggregate combines one speaker's per-part voice evidence into a Group, using a logistic
 * Calibration. assemble takes those groups keyed by speaker and passes each planned text through
 * route. Whenever the data is incomplete, unmapped, or an exclusion would overlap kept audio,
 * assemble keeps the whole original instead.
 */
package com.alvabex

import kotlin.math.exp

object SpeakerConversationPolicy {
    enum class Identity { SELF, OTHER, UNDECIDED }
    enum class Action { KEEP, EXCLUDE }

    data class Calibration(
        val intercept: Double,
        val b3: Double,
        val eres: Double,
        val reject: Double = 0.10,
        val accept: Double = 0.90,
    ) {
        init {
            require(listOf(intercept, b3, eres, reject, accept).all { it.isFinite() })
            // Non-negative weights mean a higher b3 or eres can never lower the score.
            require(b3 >= 0.0 && eres >= 0.0)
            // Requiring reject < accept keeps the OTHER and SELF bands from overlapping.
            require(reject > 0.0 && reject < accept && accept < 1.0)
        }

        // Logistic score, evaluated in a numerically stable form for either sign of the logit.
        fun score(b: Double, e: Double): Double {
            val logit = intercept + b3 * b + eres * e
            return if (logit >= 0.0) 1.0 / (1.0 + exp(-logit)) else exp(logit) / (1.0 + exp(logit))
        }

        /**
         * Both thresholds are inclusive. With intercept 0, b3 2, eres 1 and both inputs 0.5, the
         * logit is 1.5 and the score is about 0.82, which is UNDECIDED under the defaults.
         */
        fun identity(value: Double): Identity = when {
            value <= reject -> Identity.OTHER
            value >= accept -> Identity.SELF
            else -> Identity.UNDECIDED
        }
    }

    data class Evidence(
        val id: String,
        val speaker: String,
        val start: Long,
        val end: Long,
        val voicedMs: Long,
        val b3: Double?,
        val eres: Double?,
    )

    data class Group(
        val identity: Identity,
        val score: Double?,
        val scoredParts: Int,
        val scoredVoicedMs: Long,
        val reason: String,
    )

    data class Text(
        val text: String,
        val start: Long,
        val end: Long,
        val speaker: String?,
        val final: Boolean,
        val exactSourceInterval: Boolean,
        val overlapsVoices: Boolean = false,
    )

    data class RoutedText(val source: Text, val action: Action, val reason: String)
    data class Assembly(val parts: List<RoutedText>, val usedWholeOriginal: Boolean, val reason: String)

    fun aggregate(evidence: List<Evidence>, calibration: Calibration): Group {
        /**
         * An empty list passes these checks. The speaker check limits each Group to at most one
         * speaker.
         */
        require(evidence.map { it.id }.distinct().size == evidence.size)
        require(evidence.map { it.speaker }.distinct().size <= 1)
        /**
         * With a span of 16000, voicedMs may be at most 16000/16 + 32 = 1032.
         */
        require(evidence.all { it.start >= 0L && it.end > it.start && it.end - it.start <= 128_000L && it.voicedMs in 0..((it.end - it.start) / 16 + 32) })
        // Evidence intervals must not overlap once ordered by start.
        require(evidence.sortedBy { it.start }.zipWithNext().all { (a, b) -> a.end <= b.start })
        /**
         * Only parts with at least 968 voiced and both features finite and within [-1, 1] count.
         * All other parts are ignored.
         */
        val scored = evidence.filter {
            it.voicedMs >= 968 && it.b3?.isFinite() == true &&
                it.eres?.isFinite() == true && it.b3 in -1.0..1.0 && it.eres in -1.0..1.0
        }
        if (scored.isEmpty()) return Group(Identity.UNDECIDED, null, 0, 0, "no_scored_speech")
        val components = scored.map { calibration.identity(calibration.score(it.b3!!, it.eres!!)) }
        val totalVoice = scored.sumOf { it.voicedMs }
        /**
         * Each part is classified on its own before averaging, so one SELF part and one OTHER part
         * make the group undecided.
         */
        if (Identity.SELF in components && Identity.OTHER in components)
            return Group(Identity.UNDECIDED, null, scored.size, totalVoice, "conflicting_voice_evidence")
        /**
         * This is a voice-weighted mean. Parts (0.2, 1000) and (0.6, 3000) give (200 + 1800) /
         * 4000 = 0.5.
         */
        val primary = scored.sumOf { it.b3!! * it.voicedMs } / totalVoice.toDouble()
        val identifier = scored.sumOf { it.eres!! * it.voicedMs } / totalVoice.toDouble()
        val score = calibration.score(primary, identifier)
        val group = calibration.identity(score)
        /**
         * OTHER is reported only when every scored part is individually OTHER. SELF tolerates
         * undecided parts.
         */
        if (group == Identity.OTHER && components.any { it != Identity.OTHER })
            return Group(Identity.UNDECIDED, score, scored.size, totalVoice, "not_all_scored_parts_are_other")
        return Group(group, score, scored.size, totalVoice, "weighted_exclusive_speech")
    }

    private fun wholeOriginal(original: Text, reason: String) =
        Assembly(listOf(RoutedText(original, Action.KEEP, reason)), true, reason)

    fun assemble(
        original: Text,
        planned: List<Text>,
        groups: Map<String, Group>,
    ): Assembly {
        // The checks run in order, and the first failing one names the fallback reason. With no
        // OTHER group, there is nothing to exclude.
        if (groups.values.none { it.identity == Identity.OTHER })
            return wholeOriginal(original, "no_other")
        if (planned.isEmpty()) return wholeOriginal(original, "no_attributed_text")
        if (planned.any { !it.final }) return wholeOriginal(original, "turn_transcription_incomplete")
        // Every planned text must lie inside the original and name a speaker present in groups.
        if (planned.any {
                !it.exactSourceInterval || it.start < original.start ||
                    it.end > original.end || it.end <= it.start ||
                    it.speaker == null || it.speaker !in groups
            }) return wholeOriginal(original, "unmapped_text")
        val routed = planned.sortedBy { it.start }.map { route(it, groups) }
        val kept = routed.filter { it.action == Action.KEEP }
        val excluded = routed.filter { it.action == Action.EXCLUDE }
        // Intervals are half-open, so texts that only touch at an endpoint do not conflict.
        if (excluded.any { text ->
                kept.any {
                    it.source.start < text.source.end &&
                        text.source.start < it.source.end
                }
            }) return wholeOriginal(original, "exclusion_crosses_kept_audio")
        return Assembly(routed, false, "partial_exclusion")
    }

    fun route(text: Text, groups: Map<String, Group>): RoutedText {
        // The first matching case wins. Overlapping voices keeps even an OTHER speaker's text, and
        // only other_speaker leads to EXCLUDE.
        val reason = when {
            !text.final -> "unfinished_text"
            !text.exactSourceInterval || text.start < 0 || text.end <= text.start -> "unmapped_text"
            text.overlapsVoices -> "overlapping_voices"
            text.speaker == null || groups[text.speaker] == null -> "unassigned_speaker"
            groups.getValue(text.speaker).identity == Identity.OTHER -> "other_speaker"
            groups.getValue(text.speaker).identity == Identity.SELF -> "registered_speaker"
            else -> "undecided_speaker"
        }
        return RoutedText(text, if (reason == "other_speaker") Action.EXCLUDE else Action.KEEP, reason)
    }
}
