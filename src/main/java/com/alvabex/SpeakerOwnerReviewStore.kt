/*
 * Records an owner-review session into a new directory: capture writes little-endian 16-bit PCM to
 * input.wav up to maximumAudioBytes, and each recording method appends one JSON line with a rising
 * sequence number to events.jsonl. A running SHA-256 covers every PCM byte written to the file,
 * alongside a full hash and a recorded-part hash for each input. close patches the 44-byte WAV
 * header with the final sample count and rereads the data after the header. It writes the finished
 * row only if that reread hash matches the running one. All public methods lock the instance, and
 * once closed any further journal row fails its check.
 */
package com.alvabex

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * 소유자 검증 세션의 원본 PCM(`input.wav`)과 append-only JSONL 원장(`events.jsonl`)을 기록한다.
 *
 * 저장된 raw PCM은 입력별 SHA-256과 `input.wav` 전체 해시로 대조한다. 재생 결과는 검증하지
 * 않으므로 `playbackVerified=false`를 명시한다.
 */
class SpeakerOwnerReviewStore(
    private val directory: File,
    private val maximumAudioBytes: Long = 500L * 1_048_576L
) : AutoCloseable {
    init {
        // The limit must lie within 0..500 MiB and be even so it splits into whole 2-byte samples;
        // the default of 524,288,000 bytes allows 262,144,000 samples.
        require(maximumAudioBytes in 0..500L * 1_048_576L && maximumAudioBytes % 2L == 0L)
        // Fails if the directory already exists, so a session never mixes its files with an
        // earlier session's; mkdirs also creates missing parents.
        check(!directory.exists() && directory.mkdirs()) { "A new review directory is required" }
    }

    /**
     * recordedSamples plus missingSamples always equals the input's PCM length.
     */
    data class Receipt(val inputId: Long, val recordedSamples: Int, val missingSamples: Int)

    private val wavFile = File(directory, "input.wav")
    private val wave = RandomAccessFile(wavFile, "rw")
    private val journal = BufferedWriter(OutputStreamWriter(FileOutputStream(File(directory, "events.jsonl")), Charsets.UTF_8))
    private val audioHash = MessageDigest.getInstance("SHA-256")
    /**
     * sequence numbers journal rows from 1; lastId and next enforce rising ids and gapless sample
     * ranges; origin is the first input's start; audioSamples counts samples written,
     * acceptedSamples counts all samples passed in.
     */
    private var sequence = 0L
    private var lastId = 0L
    private var next: Long? = null
    private var origin: Long? = null
    private var audioSamples = 0L
    private var acceptedSamples = 0L
    private var closed = false

    init {
        // A header claiming zero samples keeps the file a valid, empty WAV until close rewrites
        // the two size fields.
        wave.write(header(0))
        event(
            "started",
            JSONObject()
                .put("schema", "owner_review_v3")
                .put("audioLimitBytes", maximumAudioBytes)
        )
    }

    @Synchronized
    fun capture(input: SpeakerOwnerChunker.Input): Receipt {
        // Ids must strictly increase, and after the first input each start must equal the previous
        // end, so inputs tile the timeline without gaps or overlap.
        require(input.id > lastId && (next == null || input.start == next))
        check(!closed)
        lastId = input.id
        if (origin == null) origin = input.start
        next = input.end
        // allowed is how many of this input's samples still fit under the cap; with 100 samples of
        // room and a 320-sample input, 100 are recorded and 220 reported missing, and once the cap
        // is reached it is 0.
        val allowed = minOf(input.pcm.size.toLong(), maximumAudioBytes / 2L - audioSamples).toInt()
        // 4 KiB holds exactly 2048 shorts, the largest chunk converted per pass.
        val bytes = ByteBuffer.allocate(4 * 1024).order(ByteOrder.LITTLE_ENDIAN)
        val inputHash = MessageDigest.getInstance("SHA-256")
        val recordedHash = MessageDigest.getInstance("SHA-256")
        var offset = 0
        while (offset < input.pcm.size) {
            bytes.clear()
            val count = minOf(2048, input.pcm.size - offset)
            for (index in offset until offset + count) bytes.putShort(input.pcm[index])
            // inputHash covers every sample and recordedHash only the written prefix, so the two
            // digests differ exactly when samples were dropped.
            inputHash.update(bytes.array(), 0, count * 2)
            // Clips the chunk at the allowed boundary; with allowed 3000, the chunk at offset 2048
            // writes 952 samples and any later chunk writes none.
            val recordable = minOf(count, (allowed - offset).coerceAtLeast(0))
            if (recordable > 0) {
                wave.write(bytes.array(), 0, recordable * 2)
                audioHash.update(bytes.array(), 0, recordable * 2)
                recordedHash.update(bytes.array(), 0, recordable * 2)
            }
            offset += count
        }
        // Position in samples, within the WAV data, where this input's recorded part begins.
        val audioOffset = audioSamples
        audioSamples += allowed
        acceptedSamples += input.pcm.size
        event(
            "input",
            JSONObject()
                .put("inputId", input.id)
                .put("continuityId", input.continuityId)
                .put("part", input.part)
                .put("startSample", input.start)
                .put("endSample", input.end)
                .put("boundary", input.reason.name)
                .put("voicedHintSamples", input.voicedHintSamples)
                .put("pcmSha256", inputHash.digest().hex())
                .put("recordedPcmSha256", recordedHash.digest().hex())
                .put("audioOffsetSamples", audioOffset)
                .put("recordedSamples", allowed)
                .put("missingSamples", input.pcm.size - allowed)
            // 원본 PCM 쓰기 후에만 기록한다.
            .put("audioState", if (allowed == input.pcm.size) "RECORDED_PENDING_FINALIZE" else "AUDIO_LIMIT")
        )
        return Receipt(input.id, allowed, input.pcm.size - allowed)
    }

    @Synchronized
    fun analyzed(result: SpeakerOwnerAnalysis.Result) {
        // No ordering or existence check ties result.inputId to a captured input.
        val configuration = result.configuration
        event(
            "analysis",
            JSONObject()
                .put("inputId", result.inputId)
                .put("modelId", configuration.modelId)
                .put("modelSha256", configuration.modelSha256)
                .put("enrollmentVersion", configuration.enrollmentVersion)
                .put("policyVersion", configuration.policyVersion)
                .put("selfThreshold", configuration.selfThreshold)
                .put("otherThreshold", configuration.otherThreshold)
                .put("decisionsEnabled", configuration.decisionsEnabled)
                .put("maximumInputSamples", configuration.maximumInputSamples)
                .put("minimumComparisonSamples", configuration.minimumComparisonSamples)
                .put("segmentationCalls", result.segmentationCalls)
                .put("comparisonCalls", result.comparisonCalls)
                .put("elapsedNanos", result.elapsedNanos)
                .put("failureStage", result.failureStage ?: JSONObject.NULL)
                .put("spans", JSONArray(result.spans.map(::spanJson)))
        )
    }

    /** Appends an open incident row for a failed stage. */
    @Synchronized
    fun incident(stage: String, reason: String) {
        require(stage.isNotBlank() && reason.isNotBlank())
        event("incident", JSONObject().put("stage", stage).put("reason", reason).put("investigation", "OPEN"))
    }

    /** Records an input that produced no text, without a word span. */
    @Synchronized
    fun noText(inputId: Long, reason: String) {
        require(reason.isNotBlank())
        event("no_text", JSONObject().put("inputId", inputId).put("reason", reason).put("investigation", "OPEN"))
    }

    @Synchronized
    fun saved(sentenceId: String, destination: SpeakerOwnerTextRouter.Destination, success: Boolean) {
        require(sentenceId.isNotBlank())
        event(
            "saved",
            JSONObject()
                .put("sourceSentenceId", sentenceId)
                .put("destination", destination.name)
                .put("success", success)
        )
    }

    @Synchronized
    fun words(sourceSentenceId: String, words: List<SpeakerOwnerTextRouter.Routed>) {
        require(sourceSentenceId.isNotBlank())
        event(
            "words",
            JSONObject()
                .put("sourceSentenceId", sourceSentenceId)
                .put(
                    "words",
                    JSONArray(
                        words.map { routed ->
                            JSONObject()
                                .put("wordId", routed.word.id)
                                .put("text", routed.word.text)
                                .put("startSample", routed.word.start ?: JSONObject.NULL)
                                .put("endSample", routed.word.end ?: JSONObject.NULL)
                                .put("destination", routed.destination.name)
                                .put("reason", routed.reason)
                                .put("overlap", routed.overlap.name)
                                .put("evidence", JSONArray(routed.evidence.map(::spanJson)))
                        }
                    )
                )
        )
    }

    /** Finalizes the WAV header and checks the stored PCM against the running hash before closing. */
    @Synchronized
    override fun close() {
        // A second close does nothing, including after a failed first close.
        if (closed) return
        try {
            wave.seek(0)
            wave.write(header(audioSamples))
            // Forces header and data to storage before the file is reread for verification.
            wave.fd.sync()
            wave.close()
            // The file must hold the 44-byte header plus 2 bytes per recorded sample.
            check(wavFile.length() == 44L + audioSamples * 2L)
            val storedHash = MessageDigest.getInstance("SHA-256")
            wavFile.inputStream().use {
                // Skips the header so the hash covers only PCM bytes, matching audioHash, which
                // never saw header bytes.
                check(it.skip(44L) == 44L)
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    storedHash.update(buffer, 0, count)
                }
            }
            val expected = audioHash.digest().hex()
            // On mismatch this throws, the finished row is not written, and the finally block
            // still closes both files.
            check(storedHash.digest().hex() == expected)
            event(
                "finished",
                JSONObject()
                    .put("originSample", origin ?: JSONObject.NULL)
                    .put("acceptedSamples", acceptedSamples)
                    .put("recordedSamples", audioSamples)
                    .put("missingSamples", acceptedSamples - audioSamples)
                    .put("pcmSha256", expected)
                    .put("audioState", "FILE_VERIFIED")
                    .put("playbackVerified", false)
            )
        } finally {
            // Set before closing so later capture or journal calls fail their checks even when
            // verification threw.
            closed = true
            try {
                // Closing an already closed RandomAccessFile has no effect, so reaching here after
                // the earlier close is harmless.
                wave.close()
            } finally {
                journal.close()
            }
        }
    }

    /**
     * Every row passes through here, so rows are numbered in call order under the instance lock.
     */
    private fun event(type: String, data: JSONObject) {
        check(!closed)
        sequence += 1L
        // put replaces any type or sequence key the caller set.
        data.put("type", type).put("sequence", sequence)
        journal.write(data.toString())
        journal.newLine()
        // Flushing after each row pushes it to the file before the call returns instead of leaving
        // it in the buffer.
        journal.flush()
    }

    /**
     * A null score is written as JSON null rather than omitting the key.
     */
    private fun spanJson(span: SpeakerOwnerAnalysis.Span): JSONObject =
        JSONObject()
            .put("startSample", span.start)
            .put("endSample", span.end)
            .put("identity", span.identity.name)
            .put("overlap", span.overlap.name)
            .put("score", span.score ?: JSONObject.NULL)
            .put("reason", span.reason)

    /**
     * Builds a standard PCM WAV header for mono 16 kHz 16-bit audio, with byte rate 32,000 =
     * 16,000 × 1 × 2 and block align 2.
     */
    private fun header(samples: Long): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray())
            // RIFF size is 36 plus data bytes; 16,000 samples give 32,000 data bytes and 32,036
            // here, and the 500 MiB cap keeps this within Int.
            putInt((36L + samples * 2L).toInt())
            put("WAVEfmt ".toByteArray())
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(16_000)
            putInt(32_000)
            putShort(2)
            putShort(16)
            put("data".toByteArray())
            putInt((samples * 2L).toInt())
        }.array()

    private companion object {
        // Each byte, negative ones included, becomes two lowercase hex digits, giving 64
        // characters for a SHA-256 digest.
        fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
