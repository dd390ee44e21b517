/*
 * Keeps a per-account, time-limited diagnostic recording of a speaker run: raw 16 kHz mono audio,
 * a JSON-lines event log and a JSON manifest, all under the account's no-backup directory. The
 * `arm` and `disarm` methods set or clear an expiry time in preferences. While that time lies
 * ahead, `attach` creates a `Recorder`, which the callers feed with audio, model results, join
 * traces and save outcomes until `finish`. Each state change of a recorder is published as
 * `manifest.json` in its run folder and as `latest.json` in the root. `status` reports the live
 * recorder or the last published manifest, and `export` copies unexpired, failure-free runs to
 * external storage. Work that touches account storage runs while holding the `AccountStorage` lock
 * and after an `assertCurrent` check.
 */
package com.alvabex

import android.content.Context
import android.util.AtomicFile
import com.alvabex.collectioncontrol.AccountStorage
import java.io.BufferedOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

internal object SpeakerParallelAudit {
    private const val PREFS = "speaker_parallel_audit"
    private const val KEY_ARMED_UNTIL = "armed_until_ms"
    /**
     * Fourteen days, or 1,209,600,000 ms. It serves both as the arming window and as each run's
     * expiry, which `export` reads back as `expiresAtMs`.
     */
    private const val TTL_MS = 14L * 24L * 60L * 60L * 1000L
    private const val ARM_MS = TTL_MS
    /**
     * Thirty-six hours, measured from `Recorder.started`. `guard` ends the run once this has
     * passed.
     */
    private const val DURATION_LIMIT_MS = 36L * 60L * 60L * 1000L

    // 12 hours of 16 kHz mono audio.
    private const val LIMIT_SAMPLES = 12L * 60L * 60L * 16_000L
    /**
     * The most recently attached recorder. `status` reads it, but only after checking with
     * `belongsTo` that it was made for the asking account.
     */
    private var current: Recorder? = null

    @Synchronized
    fun arm(context: Context) {
        val owner = AccountStorage.bind(context)
        check(SpeakerParallelSettings.enabled(owner) && SpeakerOwnerEngine.reference(owner) != null)
        // This is the same lock that `disarm`, `export` and `publish` hold. The `assertCurrent`
        // check inside it ties the write to the account bound above.
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(owner, AccountStorage.owner(owner))
            val stored = AccountStorage.preferences(owner, PREFS).edit()
                .putLong(KEY_ARMED_UNTIL, System.currentTimeMillis() + ARM_MS).commit()
            // `commit` writes synchronously and returns false on failure. The `check` turns that
            // into an exception for the caller.
            check(stored)
        }
    }

    @Synchronized
    fun disarm(context: Context) {
        val owner = AccountStorage.bind(context)
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(owner, AccountStorage.owner(owner))
            val stored = AccountStorage.preferences(owner, PREFS).edit().remove(KEY_ARMED_UNTIL).commit()
            check(stored)
        }
    }

    /**
     * It returns 0 when the account was never armed or was disarmed. With 0, any current time
     * satisfies `attach`'s `>=` test, so no recorder is made.
     */
    private fun armedUntil(context: Context): Long =
        AccountStorage.preferences(context, PREFS).getLong(KEY_ARMED_UNTIL, 0L)

    @Synchronized
    fun attach(context: Context, origin: Long): Recorder? {
        val owner = AccountStorage.bind(context)
        if (System.currentTimeMillis() >= armedUntil(owner)) return null
        // Any failure while building the recorder yields null and leaves `current` as it was. Such
        // failures include an existing run directory, a file that can't be opened and a first
        // publish that fails.
        return try {
            Recorder(owner, origin).also { current = it }
        } catch (error: Exception) {
            null
        }
    }

    @Synchronized
    fun status(context: Context): JSONObject {
        val owner = AccountStorage.bind(context)
        // A stored expiry that has already passed is reported as JSON null, not as the stale time.
        val until = armedUntil(owner).takeIf { System.currentTimeMillis() < it }
        // The live recorder's snapshot wins. The stored `latest.json` is used only when no
        // recorder of this account is held.
        val active = if (current?.belongsTo(owner) == true) current?.snapshot() else null
        if (active != null) return active
            .put("armedUntilMs", until ?: JSONObject.NULL)
            .put("collectionRunning", VoicePipeSttService.isRunning())
        val latest = File(root(owner), "latest.json")
            .takeIf { it.isFile }
            ?.let { JSONObject(it.readText()) }
            ?: JSONObject().put("status", "not_started")
        return latest.put("armedUntilMs", until ?: JSONObject.NULL)
            .put("collectionRunning", VoicePipeSttService.isRunning())
    }

    @Synchronized
    fun export(context: Context): JSONObject {
        val owner = AccountStorage.bind(context)
        val diagnosticDirectory = root(owner).canonicalFile
        // Only folders whose names have the run-id shape are considered. A null listing counts as
        // no runs.
        val runs = diagnosticDirectory.listFiles(::isRunDirectory) ?: emptyArray<File>()
        val exported = JSONArray()
        synchronized(AccountStorage) {
            AccountStorage.assertCurrent(owner, AccountStorage.owner(owner))
            for (run in runs.sortedBy { it.name }) {
                // The canonical path must sit directly in the canonical root. A run folder that
                // resolves elsewhere, for example through a link, fails the check, and the whole
                // export then throws.
                check(run.canonicalFile.parentFile == diagnosticDirectory)
                val manifest = run.resolve("manifest.json").takeIf { it.isFile } ?: continue
                val manifestJson = JSONObject(manifest.readText())
                // `optLong` yields 0 for a missing field, so a manifest without `expiresAtMs`
                // counts as expired and is skipped.
                if (System.currentTimeMillis() >= manifestJson.optLong("expiresAtMs")) continue
                // Runs that recorded a write failure are left out. Only files that exist are
                // copied, so a run with no `events.jsonl` still exports its other files.
                if (manifestJson.optString("failure").isNotEmpty()) continue
                val destination = AccountStorage.externalDir(owner).resolve("speaker_parallel_audit_export")
                    .resolve(run.name)
                check(destination.isDirectory || destination.mkdirs())
                val audioName = "input" + "." + "wav"
                arrayOf(
                    audioName,
                    "events" + "." + "jsonl",
                    "manifest" + "." + "json",
                ).forEach { name ->
                    val source = run.resolve(name)
                    // A run exported before is exported again over its earlier copy.
                    if (source.isFile) source.copyTo(destination.resolve(name), overwrite = true)
                }
                exported.put(run.name)
            }
        }
        // The result is the usual status with the exported run names and the target folder path
        // added to it.
        return status(owner).put("exportedRuns", exported)
            .put(
                "exportDirectory",
                AccountStorage.externalDir(owner)
                    .resolve("speaker_parallel_audit_export").absolutePath,
            )
    }

    @JvmStatic
    fun isRunDirectory(file: File) = file.isDirectory && Pattern.compile("[a-f0-9-]{36}").matcher(file.name).matches()

    private fun root(context: Context): File =
        File(AccountStorage.noBackupDir(context), PREFS).apply { check(isDirectory || mkdirs()) }

    private fun commit(file: File, value: JSONObject) {
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(value.toString().toByteArray())
            // The data is synced before `finishWrite` commits the new file, so it is on disk when
            // the file is replaced. On any error the partial write is discarded and the error is
            // rethrown.
            output.fd.sync()
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }

    /**
     * A single run. Writes reach it through `guard`, so after `finish` or a fatal error every
     * further call does nothing. Sample positions are absolute, and `origin` is the absolute index
     * of the first audio sample.
     */
    internal class Recorder(private val ctx: Context, private val origin: Long) {
        private val runId = UUID.randomUUID().toString()
        private val started = System.currentTimeMillis()
        /**
         * It uses `mkdir`, not `mkdirs`, so the check also fails if a folder with this id already
         * exists.
         */
        private val dir = File(root(ctx), runId).apply { check(mkdir()) }
        private var wave: RandomAccessFile? = RandomAccessFile(File(dir, "input.wav"), "rw")
        private var events: BufferedOutputStream? = File(dir, "events.jsonl").outputStream().buffered()
        private var samples = 0L
        private var eventCount = 0L
        private var modelCount = 0L
        private var joinedCount = 0L
        private var limited = false
        private var closed = false
        private var failure = ""
        private var finalStats: Map<String, Long> = emptyMap()
        /**
         * The reference id at creation. `snapshot` compares it with the current one to report
         * `registrationUnchanged`.
         */
        private val binding = SpeakerOwnerEngine.reference(ctx)?.referenceId

        init {
            // This is a placeholder header with zero sizes. closeWave rewrites it once the real
            // length is known. If it or the first publish fails, both files are closed again.
            try {
                wave!!.write(header(0))
                publish()
            } catch (error: Exception) {
                wave?.close()
                events?.close()
                throw error
            }
        }

        @Synchronized
        fun audio(start: Long, bytes: ByteArray) = guard {
            if (limited) return@guard
            // Each chunk must start exactly where the last one ended. For example, with origin
            // 1000 and 320 samples written, the next start must be 1320. An odd byte count or a
            // gap throws, and `guard` records this as `audit_write_failed`.
            check(start == origin + samples && bytes.size % 2 == 0)
            val remaining = LIMIT_SAMPLES - samples
            // Near the cap only the part that fits is written. With 100 samples left and 400 bytes
            // given, 200 bytes are written, `samples` reaches the limit and the WAV is finalized
            // at once.
            val written = minOf(bytes.size.toLong(), remaining * 2).toInt()
            wave!!.write(bytes, 0, written)
            samples += written / 2L
            if (samples == LIMIT_SAMPLES) {
                limited = true
                closeWave()
                publish()
            }
        }

        fun belongsTo(context: Context): Boolean =
            AccountStorage.isCurrent(ctx) && AccountStorage.owner(ctx) == AccountStorage.owner(context)

        @Synchronized
        fun model(
            id: Long,
            start: Long,
            pcm: ShortArray,
            result: SpeakerConversationVerifier.Result,
        ) = guard {
            // A chunk lying wholly before the origin is ignored. With origin 1600, a chunk
            // starting at 0 with 1600 samples ends at 1600 and is skipped.
            if (start + pcm.size <= origin) return@guard
            // Samples are hashed as little-endian 16-bit values through a 4096-byte buffer, so the
            // digest covers 2048 samples per update. The last partial buffer is flushed after the
            // loop.
            val digest = MessageDigest.getInstance("SHA-256").apply {
                val bytes = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
                pcm.forEach { sample ->
                    if (bytes.remaining() < Short.SIZE_BYTES) {
                        update(bytes.array(), 0, bytes.position())
                        bytes.clear()
                    }
                    bytes.putShort(sample)
                }
                if (bytes.position() > 0) update(bytes.array(), 0, bytes.position())
            }.digest()
            val turns = JSONArray()
            result.turns.forEach { turn ->
                turns.put(
                    JSONObject().put("speaker", turn.speaker)
                        .put("startSample", start + turn.start)
                        .put("endSample", start + turn.end),
                )
            }
            val evidence = JSONArray()
            result.evidence.forEach { item ->
                evidence.put(
                    JSONObject().put("speaker", item.speaker)
                        .put("startSample", start + item.start)
                        .put("endSample", start + item.end)
                        .put("voicedMs", item.voicedMs)
                        .put("b3", number(item.b3))
                        .put("eres", number(item.eres)),
                )
            }
            val groups = JSONObject()
            result.groups.forEach { (speaker, group) ->
                groups.put(
                    speaker,
                    JSONObject().put("identity", group.identity.name)
                        .put("score", number(group.score))
                        .put("reason", group.reason)
                        .put("scoredParts", group.scoredParts)
                        .put("scoredVoicedMs", group.scoredVoicedMs),
                )
            }
            val body = JSONObject()
                .put("inputId", id)
                .put("late", id < 0)
                .put("startSample", start)
                .put("endSample", start + pcm.size)
                .put("pcmSha256", digest.joinToString("") { byte -> "%02x".format(byte) })
                .put("reason", result.reason)
                .put("failed", result.failed)
                .put("elapsedMs", result.elapsedMs)
                .put("turns", turns)
                .put("evidence", evidence)
                .put("groups", groups)
            event("model", body)
            modelCount++
        }

        @Synchronized
        fun joined(trace: SpeakerTextJoiner.Trace) = guard {
            val words = JSONArray()
            trace.originalWords.forEach { word ->
                words.put(
                    JSONObject().put("text", word.text).put("startSample", word.startSample),
                )
            }
            val committedSpans = JSONArray()
            trace.spans.forEach { span ->
                committedSpans.put(
                    JSONObject().put("startSample", span.start).put("endSample", span.end)
                        .put("lane", span.lane.name),
                )
            }
            val lateSpans = JSONArray()
            trace.lateSpans.forEach { span ->
                lateSpans.put(
                    JSONObject().put("startSample", span.start).put("endSample", span.end)
                        .put("lane", span.lane.name),
                )
            }
            val routedWords = JSONArray()
            trace.routed.forEach { routed ->
                routedWords.put(
                    JSONObject().put("text", routed.word.text)
                        .put("startSample", routed.word.startSample)
                        .put("proxyEndSample", routed.proxyEndSample)
                        .put("lane", routed.lane.name)
                        .put("keepOverlapSamples", routed.keepOverlapSamples)
                        .put("otherOverlapSamples", routed.otherOverlapSamples)
                        .put(
                            "reason",
                            when {
                                // More overlap with the other speaker is checked first. If neither
                                // lane overlaps, the reason is `no_speaker_overlap_keep`, for
                                // example keep 0 and other 0. Equal nonzero overlaps, such as 5
                                // and 5, give `equal_overlap_keep`.
                                routed.otherOverlapSamples > routed.keepOverlapSamples ->
                                    "other_overlap_greater"
                                routed.keepOverlapSamples > routed.otherOverlapSamples ->
                                    "keep_overlap_greater"
                                routed.keepOverlapSamples == 0L -> "no_speaker_overlap_keep"
                                else -> "equal_overlap_keep"
                            },
                        ),
                )
            }
            val body = JSONObject().put("auditId", trace.id).put("text", trace.fallback)
                .put("endSample", trace.end).put("wordTimeStatus", trace.timeStatus)
                .put("expired", trace.expired).put("forced", trace.forced).put("words", words)
                .put("spans", committedSpans).put("routedWords", routedWords)
                .put("lateChecks", JSONArray(trace.lateChecks))
                .put("lateOutcomes", JSONArray(trace.lateOutcomes))
                .put("lateSpans", lateSpans).put("lateWords", JSONArray(trace.lateWords))
            event("join", body)
            joinedCount++
        }

        @Synchronized
        fun saved(out: SpeakerTextJoiner.Output, success: Boolean) = guard {
            event("saved", JSONObject().put("auditId", out.auditId).put("text", out.text)
                .put("final", out.final)
                .put("lane", if (out.other) "QUARANTINE" else "KEEP").put("success", success))
            savedCount++
        }

        @Synchronized
        fun finish(stats: Map<String, Long>, reason: String = "collection_stopped") {
            if (closed) return
            finalStats = stats
            try {
                // use closes both files even when the finished event or the header can't be written.
                events.use {
                    wave.use {
                        event("finished", JSONObject().put("reason", reason))
                        closeWave()
                    }
                }
            } finally {
                // The run is marked closed even if closing failed, and then the final manifest is
                // published. An error from `publish` still propagates to the caller.
                closed = true
                publish()
            }
        }

        @Synchronized
        fun snapshot(): JSONObject {
            return JSONObject().put("schema", "speaker_parallel_audit_v1").put("runId", runId)
                .put("status", when { closed -> "complete"; limited -> "audio_limit_reached"; else -> "capturing" })
                .put("startedAtMs", started).put("expiresAtMs", started + TTL_MS)
                .put("originSample", origin).put("sampleRate", 16_000).put("audioSamples", samples)
                .put("audioLimitSamples", LIMIT_SAMPLES).put("failure", failure)
                .put("events", eventCount).put("modelEvents", modelCount)
                .put("joinEvents", joinedCount)
                .put("savedEvents", savedCount)
                .put("limited", limited).put("registrationUnchanged", binding != null &&
                    binding == SpeakerOwnerEngine.reference(ctx)?.referenceId)
                .put("finalStats", JSONObject(finalStats))
        }

        private var savedCount = 0L

        private fun event(type: String, payload: JSONObject) {
            // Sequence numbers start at 1 and count every event, including the `finished` one.
            // Each line is flushed as soon as it is written.
            eventCount++
            payload.put("type", type).put("sequence", eventCount)
                .put("recordedAtMs", System.currentTimeMillis())
            events?.run {
                write(payload.toString().toByteArray())
                write('\n'.code)
                flush()
            }
        }

        private inline fun guard(action: () -> Unit) {
            if (closed) return
            // A switch of account or an expired duration ends the run instead of running the
            // action. After a switch the manifest can't be published, which doesn't reach the caller.
            if (!AccountStorage.isCurrent(ctx)) {
                runCatching { finish(emptyMap(), "account_changed") }
                return
            }
            if (System.currentTimeMillis() - started > DURATION_LIMIT_MS)
                return finish(emptyMap(), "duration_limit")
            // An error in the action marks the run as failed and finishes it. If finishing also
            // throws, the run is still closed, so later calls stop in the first check.
            try {
                action()
            } catch (error: Exception) {
                failure = "audit_write_failed"
                try {
                    finish(emptyMap(), failure)
                } catch (finishError: Exception) {
                    closed = true
                }
            }
        }

        private fun closeWave() {
            // The real header overwrites the placeholder at offset 0. At the sample cap the data
            // size is 1,382,400,000 bytes, which still fits in an `Int`. After this the handle is
            // null, so later `audio` writes would throw.
            wave?.run {
                seek(0)
                write(header(samples * 2))
                fd.sync()
                close()
            }
            wave = null
        }

        private fun header(bytes: Long): ByteArray =
            ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt((36 + bytes).toInt()); put("WAVEfmt ".toByteArray())
                putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000)
                putShort(2); putShort(16); put("data".toByteArray()); putInt(bytes.toInt())
            }.array()

        private fun number(value: Double?): Any =
            value?.takeIf(Double::isFinite) ?: JSONObject.NULL

        private fun publish() {
            // One snapshot is written to both the run manifest and `latest.json`. It holds the
            // storage lock and fails if the account is no longer current.
            synchronized(AccountStorage) {
                AccountStorage.assertCurrent(ctx, AccountStorage.owner(ctx))
                val body = snapshot()
                commit(File(dir, "manifest.json"), body)
                commit(File(root(ctx), "latest.json"), body)
            }
        }

        /**
         * It forwards to `model` with the arguments reordered and returns `model`'s result.
         */
        companion object {
            /** [model] in the argument order of SpeakerAuditTask's audit form. */
            @JvmStatic
            fun recordResult(
                id: Long,
                pcm: ShortArray,
                recorder: Recorder,
                result: SpeakerConversationVerifier.Result,
                start: Long,
            ): Any = recorder.model(id, start, pcm, result)
        }
    }
}
