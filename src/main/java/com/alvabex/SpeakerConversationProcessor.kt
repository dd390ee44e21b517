/*
 * Transcribes a recording split into speaker turns, keeping speech from speakers whose group is
 * not OTHER and setting aside speech from OTHER speakers. process always recognizes the whole
 * recording first, then either returns it as a fallback or transcribes each kept turn and each
 * OTHER-only segment separately and passes them to SpeakerConversationPolicy.assemble. If the
 * assembly still falls back to the whole recording because a kept turn was incomplete, it retries
 * once on audio masked by SpeakerTranscriptMaskPolicy.
 */
package com.alvabex

object SpeakerConversationProcessor {
    const val MAX_TURNS = 80

    data class Turn(val start: Int, val end: Int, val speaker: String)

    data class Transcript(val text: String, val complete: Boolean)

    data class Input(val pcm: ShortArray, val start: Int, val end: Int, val phase: String)

    data class Result(
        val assembly: SpeakerConversationPolicy.Assembly,
        val usedMaskedRetry: Boolean,
        val excludedAudio: List<SpeakerTranscriptMaskPolicy.Range>,
    )

    fun process(
        source: ShortArray,
        turns: List<Turn>,
        groups: Map<String, SpeakerConversationPolicy.Group>,
        recognize: (Input) -> Transcript,
    ): Result {
        validate(source.size, turns)
        /**
         * The recognized buffer is zeroed after use, even when recognize throws, so callers hand
         * in copies; a text counts as final only when it is complete and not blank.
         */
        fun processText(input: Input, speaker: String?): SpeakerConversationPolicy.Text = try {
            val value = recognize(input)
            SpeakerConversationPolicy.Text(value.text, input.start.toLong(), input.end.toLong(), speaker, value.complete && value.text.isNotBlank(), true)
        } finally { input.pcm.fill(0) }
        val wholeText = processText(Input(source.copyOf(), 0, source.size, "whole_original"), null)
        fun whole(reason: String): Result = Result(SpeakerConversationPolicy.Assembly(
            listOf(SpeakerConversationPolicy.RoutedText(wholeText, SpeakerConversationPolicy.Action.KEEP, reason)), true, reason), false, emptyList())
        if (turns.any { !groups.containsKey(it.speaker) }) return whole("unassigned_speaker")
        val otherSpeakers = groups.filterValues { it.identity == SpeakerConversationPolicy.Identity.OTHER }.keys
        if (otherSpeakers.isEmpty()) return whole("no_other")
        /**
         * These are the consecutive pairs of distinct turn edges, so each pair is a span where the
         * set of active speakers stays the same.
         */
        val boundaries = turns.flatMap { listOf(it.start, it.end) }.sorted().distinct().zipWithNext()
        // Overlap made up only of other speakers falls back to the whole recording.
        if (boundaries.any { segment -> turns.filter { it.start < segment.second && segment.first < it.end }.let { it.size > 1 && it.all { turn -> turn.speaker in otherSpeakers } } }) return whole("unassigned_overlap")
        val kept = turns.filterNot { it.speaker in otherSpeakers }
        /**
         * OTHER speakers contribute only spans where they speak alone; spans they share with a
         * kept speaker stay inside the kept turn.
         */
        val excludedTurns = exclusive(source.size, turns).filter { it.speaker in otherSpeakers }
        val texts = (kept.map { it to "keep_turn" } + excludedTurns.map { it to "other_turn" }).map { (turn, phase) ->
            processText(Input(source.copyOfRange(turn.start, turn.end), turn.start, turn.end, phase), turn.speaker)
        }
        val assembly = SpeakerConversationPolicy.assemble(wholeText, texts, groups)
        val exclusion = excludedTurns.map { SpeakerTranscriptMaskPolicy.Range(it.start, it.end) }
        /**
         * Exclusion ranges are reported only when the per-turn assembly was used.
         */
        if (!assembly.usedWholeOriginal) return Result(assembly, false, exclusion)
        /**
         * Retry only when a kept speaker's turn was incomplete, and only if there is both audio to
         * keep and audio to mask.
         */
        val needRetry = assembly.reason == "turn_transcription_incomplete" && texts.any { it.speaker !in otherSpeakers && !it.final }
        if (!needRetry || kept.isEmpty() || exclusion.isEmpty()) return Result(assembly, false, emptyList())
        val mixed = SpeakerTranscriptMaskPolicy.apply(source, exclusion, kept.merged())
        val whole = processText(Input(mixed, 0, source.size, "masked_retry"), null)
        if (!whole.final) return Result(assembly, false, emptyList())
        val keep = listOf(SpeakerConversationPolicy.RoutedText(whole, SpeakerConversationPolicy.Action.KEEP, "masked_retry_completed"))
        return Result(SpeakerConversationPolicy.Assembly(keep, false, "masked_retry_completed"), true, exclusion)
    }

    /**
     * Turns A 0–10 and B 5–15 with size 20 give edges 0, 5, 10, 15, 20, and this yields A 0–5 and
     * B 10–15; 5–10 has two speakers and 15–20 has none, so both are dropped.
     */
    fun exclusive(size: Int, turns: List<Turn>): List<Turn> {
        validate(size, turns)
        val boundaries = (listOf(0, size) + turns.flatMap { listOf(it.start, it.end) }).sorted().distinct().zipWithNext()
        return boundaries.mapNotNull { segment ->
            val active = turns.filter { it.start < segment.second && segment.first < it.end }.map { it.speaker }.distinct()
            active.singleOrNull()?.let { Turn(segment.first, segment.second, it) }
        }
    }

    fun validate(size: Int, turns: List<Turn>) {
        // Size must be 1 to 384000 samples, with 1 to 80 turns, each non-empty, in bounds and
        // named; turns of the same speaker may touch but not overlap.
        require(size in 1..(16_000 * 24)); require(turns.isNotEmpty() && turns.size <= MAX_TURNS)
        require(turns.all { it.start >= 0 && it.start < it.end && it.end <= size && it.speaker.isNotBlank() })
        turns.groupBy { it.speaker }.values.forEach { rows -> rows.sortedBy { it.start }.zipWithNext().forEach { require(it.first.end <= it.second.start) } }
    }

    /**
     * Ranges that overlap or touch are joined: 0–5, 5–8 and 10–12 become 0–8 and 10–12.
     */
    private fun List<Turn>.merged(): List<SpeakerTranscriptMaskPolicy.Range> = sortedBy { it.start }.fold(mutableListOf()) { list, turn ->
        val last = list.lastOrNull()
        if (last == null || turn.start > last.end) {
            list.add(SpeakerTranscriptMaskPolicy.Range(turn.start, turn.end))
        } else {
            list[list.lastIndex] = last.copy(end = maxOf(last.end, turn.end))
        }
        list
    }
}
