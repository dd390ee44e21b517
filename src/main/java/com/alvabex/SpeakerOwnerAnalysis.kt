/*
 * Turns a stream of contiguous PCM chunks into spans labelled SELF, OTHER, NO_SPEECH or UNDECIDED,
 * with an overlap flag on each span. analyze first checks each chunk against the id and end of the
 * previous chunk. It then asks the backend to segment the chunk, cuts the chunk at every activity
 * and uncertain boundary, and merges neighbouring pieces that share a track set and uncertainty.
 * Only single-track, certain regions that are long enough are scored by compare, and the score is
 * bucketed by the two thresholds. An exception inside the backend stages becomes one UNDECIDED
 * span over the uncovered remainder, and the failing stage is reported.
 */
package com.alvabex

import ai.onnxruntime.OrtException

class SpeakerOwnerAnalysis(
    private val backend: Backend,
    private val configuration: Configuration,
    private val nanoTime: () -> Long = System::nanoTime,
) {

    data class Configuration(
        val modelId: String,
        val modelSha256: String,
        val enrollmentVersion: String,
        val policyVersion: String,
        val maximumInputSamples: Int,
        val minimumComparisonSamples: Int,
        val otherThreshold: Double,
        val selfThreshold: Double,
        val decisionsEnabled: Boolean = true,
    ) {
        init {
            // The hash must be exactly 64 lowercase hex characters, so uppercase digests are
            // rejected.
            require(modelId.isNotBlank() && modelSha256.matches(Regex("[a-f0-9]{64}")))
            require(enrollmentVersion.isNotBlank() && policyVersion.isNotBlank())
            // This accepts 1 to 240000 samples per chunk.
            require(maximumInputSamples in 1..<240_001)
            require(minimumComparisonSamples in 1..maximumInputSamples)
            // The strict inequality leaves a band between the thresholds: with other 0.3 and self
            // 0.7, a score of 0.5 stays UNDECIDED as between_thresholds.
            require(otherThreshold.isFinite() && selfThreshold.isFinite() && otherThreshold < selfThreshold)
        }
    }

    interface Backend {
        @Throws(OrtException::class)
        fun segment(pcm: ShortArray): Segmentation

        /**
         * start and end come from a region inside pcm, with 0 <= start < end <= pcm.size.
         */
        fun compare(pcm: ShortArray, start: Int, end: Int): Double
    }

    data class Segmentation(
        val activity: List<Activity>,
        val overlapEvaluated: Boolean,
        val completeSpeechCoverage: Boolean,
        val uncertain: List<Uncertain> = emptyList(),
    )

    data class Activity(val start: Int, val end: Int, val track: String)
    data class Uncertain(val start: Int, val end: Int)

    enum class Identity { SELF, OTHER, UNDECIDED, NO_SPEECH }
    enum class Overlap { DETECTED, NOT_DETECTED, NOT_EVALUATED }

    data class Span(
        val start: Long,
        val end: Long,
        val identity: Identity,
        val overlap: Overlap,
        val score: Double?,
        val reason: String,
    )

    data class Result(
        val inputId: Long,
        val configuration: Configuration,
        val spans: List<Span>,
        val segmentationCalls: Int,
        val comparisonCalls: Int,
        val elapsedNanos: Long,
        val failureStage: String?,
    )

    /**
     * The stream position is shared across calls: lastEnd is null until the first chunk is
     * accepted.
     */
    private var lastId = 0L
    private var lastEnd: Long? = null

    @Synchronized
    fun analyze(input: SpeakerOwnerChunker.Input): Result {
        require(input.pcm.size in 1..configuration.maximumInputSamples)
        // Ids must rise strictly and each chunk must start exactly where the previous one ended.
        // This check is outside the try, so a violation throws to the caller instead of producing
        // a Result.
        require(input.id > lastId && input.start >= 0 && (lastEnd == null || input.start == lastEnd))
        val inputEnd = Math.addExact(input.start, input.pcm.size.toLong())
        // The stream state advances before the backend runs, so a chunk that later fails still
        // fixes the expected next start.
        lastId = input.id
        lastEnd = inputEnd
        val started = nanoTime()
        val spans = mutableListOf<Span>()

        // Sample offsets within the chunk are shifted to absolute stream positions.
        fun span(start: Int, end: Int, identity: Identity, overlap: Overlap, score: Double?, reason: String) =
            Span(input.start + start, end + input.start, identity, overlap, score, reason)

        // A zero voiced hint skips the backend and returns one UNDECIDED span over the whole
        // chunk, with zero calls counted.
        if (input.voicedHintSamples == 0) return Result(
            input.id, configuration,
            listOf(Span(input.start, inputEnd, Identity.UNDECIDED, Overlap.NOT_EVALUATED, null, "vad_negative_not_verified")),
            0, 0, (nanoTime() - started).coerceAtLeast(0), null,
        )
        var segmentationCalls = 0
        var comparisonCalls = 0
        var stage = "segmentation"
        try {
            // The call is counted before segment runs, so a throwing backend still shows one
            // segmentation call.
            segmentationCalls = 1
            val result = backend.segment(input.pcm)
            // These checks run inside the try, so malformed backend output becomes a segmentation
            // failure result rather than an exception.
            require(result.activity.size <= 80 && result.uncertain.size <= 600)
            require(result.activity.all { it.start in 0..<it.end && it.end <= input.pcm.size && it.track.isNotBlank() })
            require(result.uncertain.all { it.start in 0..<it.end && it.end <= input.pcm.size })
            // Activities on the same track may touch but not overlap; different tracks may
            // overlap, which is how overlapping voices are detected.
            result.activity.groupBy { it.track }.values.forEach { track ->
                track.sortedBy { it.start }.zipWithNext().forEach { (first, second) -> require(first.end <= second.start) }
            }
            // Including 0 and pcm.size makes the regions tile the whole chunk. For example, pcm
            // size 1000 with A at 100..400 and B at 300..600 gives boundaries 0, 100, 300, 400,
            // 600, 1000.
            val boundaries = buildList {
                add(0); add(input.pcm.size)
                result.activity.forEach { add(it.start); add(it.end) }
                result.uncertain.forEach { add(it.start); add(it.end) }
            }.sorted().distinct()
            data class Region(val start: Int, var end: Int, val tracks: Set<String>, val uncertain: Boolean)
            val regions = mutableListOf<Region>()
            boundaries.zipWithNext().forEach { (start, end) ->
                val tracks = result.activity.filter { it.start < end && start < it.end }.map { it.track }.toSet()
                val uncertain = result.uncertain.any { it.start < end && start < it.end }
                val previous = regions.lastOrNull()
                // Adjacent pieces with equal tracks and uncertainty are joined, so A at 100..200
                // followed by A at 200..400 becomes one region from 100 to 400.
                if (previous != null && previous.tracks == tracks && previous.uncertain == uncertain) previous.end = end
                else regions += Region(start, end, tracks, uncertain)
            }
            regions.forEach { region ->
                val overlap = when {
                    region.tracks.size > 1 -> Overlap.DETECTED
                    region.uncertain -> Overlap.NOT_EVALUATED
                    result.overlapEvaluated -> Overlap.NOT_DETECTED
                    else -> Overlap.NOT_EVALUATED
                }
                // The first matching case wins, and only a null reason sends the region to
                // compare.
                val reason = when {
                    region.tracks.size > 1 -> "overlapping_voices"
                    region.uncertain -> "uncertain_boundary_or_activity"
                    region.tracks.isEmpty() -> if (result.completeSpeechCoverage) "no_speech" else "speech_coverage_unknown"
                    !result.overlapEvaluated -> "overlap_not_evaluated"
                    // With a minimum of 8000, a 5000-sample single-track region is not scored.
                    region.end - region.start < configuration.minimumComparisonSamples -> "insufficient_comparison_audio"
                    else -> null
                }
                if (reason != null) spans += span(
                    region.start, region.end,
                    if (reason == "no_speech") Identity.NO_SPEECH else Identity.UNDECIDED,
                    overlap, null, reason,
                ) else {
                    // The stage stays "comparison" from the first compare call onward.
                    stage = "comparison"
                    comparisonCalls += 1
                    val score = backend.compare(input.pcm, region.start, region.end)
                    // A NaN or infinite score throws and is reported as a comparison failure.
                    require(score.isFinite())
                    val identity = when {
                        // When decisions are disabled, the score is still computed and stored, but
                        // the identity stays UNDECIDED.
                        !configuration.decisionsEnabled -> Identity.UNDECIDED
                        score >= configuration.selfThreshold -> Identity.SELF
                        score <= configuration.otherThreshold -> Identity.OTHER
                        else -> Identity.UNDECIDED
                    }
                    val decisionReason = when (identity) {
                        Identity.SELF -> "self_threshold_met"
                        Identity.OTHER -> "other_threshold_met"
                        else -> if (configuration.decisionsEnabled) "between_thresholds" else "personal_calibration_required"
                    }
                    spans += span(region.start, region.end, identity, overlap, score, decisionReason)
                }
            }
            return Result(input.id, configuration, spans, segmentationCalls, comparisonCalls,
                (nanoTime() - started).coerceAtLeast(0), null)
        } catch (error: Exception) {
            // Spans are added in region order, so the last span's end marks how far the chunk is
            // covered. If segmentation failed, coverage starts at input.start and the failure span
            // covers the whole chunk.
            val coveredEnd = spans.lastOrNull()?.end ?: input.start
            if (coveredEnd < inputEnd) spans += Span(
                coveredEnd, inputEnd, Identity.UNDECIDED, Overlap.NOT_EVALUATED, null,
                "${stage}_failed:${error.javaClass.simpleName}",
            )
            return Result(input.id, configuration, spans.toList(), segmentationCalls, comparisonCalls,
                (nanoTime() - started).coerceAtLeast(0), stage)
        }
    }
}
