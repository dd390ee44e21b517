/*
 * Builds quarantine records for OTHER-speaker text through SpeakerRouteRecords and appends them to
 * a file as one JSON object per line.
 */
package com.alvabex

import org.json.JSONObject
import java.io.File

object SpeakerSinglePassTextRecords {
    fun quarantine(
        text: String,
        complete: Boolean,
        savedAt: Long,
        parallel: Boolean = false
    ): JSONObject = SpeakerRouteRecords.quarantine(
        text, Float.NaN, "OTHER", 0, "pyannote+campplus_b3+eres2netv2",
        if (parallel) "parallel_timed_text_v1" else "single_pass_serial_text_v1", savedAt,
        SpeakerRouteEvidence(
            when {
                // The evidence label depends first on parallel and then on complete: parallel
                // incomplete text gives PARALLEL_TIMED_QUARANTINE_PARTIAL, and single-pass
                // complete text gives SINGLE_PASS_QUARANTINE.
                parallel && complete -> "PARALLEL_TIMED_QUARANTINE"
                parallel -> "PARALLEL_TIMED_QUARANTINE_PARTIAL"
                complete -> "SINGLE_PASS_QUARANTINE"
                else -> "SINGLE_PASS_QUARANTINE_PARTIAL"
            },
            if (parallel) "word_time_speaker_overlap"
            else "other_only_pcm_stream_no_word_times",
            true, 0L, 0L, 0L, false, 0L, 0L
        )
    )

    fun appendQuarantine(
        file: File,
        text: String,
        complete: Boolean,
        savedAt: Long,
        parallel: Boolean = false
    ): JSONObject {
        // Blank text throws before the file is touched.
        require(text.isNotBlank())
        // Creates missing parent directories and throws if that fails; an existing directory is
        // left as is.
        file.parentFile?.takeIf { !it.isDirectory }?.let { parent -> check(parent.mkdirs()) }
        val record = quarantine(text, complete, savedAt, parallel)
        file.appendText(record.toString() + "\n", Charsets.UTF_8)
        return record
    }
}
