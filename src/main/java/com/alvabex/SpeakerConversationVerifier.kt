/*
 * Runs owner speaker verification over one clip of PCM and turns the decided regions into turns,
 * evidence and groups, all keyed by a region label, inside a Result whose reason marks success,
 * early refusal or failure. verify first checks the clip length and the stored reference. It then
 * opens an engine that the verifier keeps, reuses a decider cached per reference id, and runs
 * segmentation and owner decision under named timings. Between stages it re-checks liveness, and a
 * failed check surfaces as cancelled. Because verify and close are synchronized, close waits for a
 * running verify.
 */
package com.alvabex

import android.content.Context
import android.os.SystemClock
import com.alvabex.collectioncontrol.AccountStorage

class SpeakerConversationVerifier(context: Context) : AutoCloseable {
    private val ctx = AccountStorage.bind(context)
    private var engine: SpeakerOwnerEngine? = null
    private var decider: SpeakerOwnerDecider? = null
    private var referenceId: String? = null
    private var closed = false

    data class Result(
        val turns: List<SpeakerConversationProcessor.Turn>,
        val evidence: List<SpeakerConversationPolicy.Evidence>,
        val groups: Map<String, SpeakerConversationPolicy.Group>,
        val reason: String,
        val elapsedMs: Long,
        val timings: Map<String, Double>,
    ) {
        /**
         * Only these three reasons are not failures, so any other reason, cancelled included,
         * counts as failed.
         */
        val failed get() = reason !in listOf("computed", "insufficient_input", "registration_required")
        val route get() = SpeakerConversationSavePolicy.decide(turns, groups, failed)
    }

    @Synchronized
    override fun close() {
        // Repeated calls return here, so the decider is forgotten and the engine closed at most
        // once.
        if (closed) return
        closed = true
        try {
            decider?.forget()
        } finally {
            decider = null
            engine?.close()
            engine = null
        }
    }

    // The single-pass pipeline passes its check as a trailing lambda, which the default
    // startSample would otherwise take.
    fun verify(pcm: ShortArray, active: () -> Boolean): Result = verify(pcm, active, -1L)

    @Synchronized
    fun verify(pcm: ShortArray, active: () -> Boolean, startSample: Long = -1L): Result {
        val started = SystemClock.elapsedRealtime()
        val timing = SpeakerConversationTiming()
        val turns = mutableListOf<SpeakerConversationProcessor.Turn>()
        val evidence = mutableListOf<SpeakerConversationPolicy.Evidence>()
        val groups = mutableMapOf<String, SpeakerConversationPolicy.Group>()
        // 16_000 to 128_000 samples is 1 to 8 seconds at 16 samples per millisecond; clips outside
        // that range return empty lists before any engine work.
        if (pcm.size !in 16_000..128_000) {
            return result(
                turns,
                evidence,
                groups,
                "insufficient_input",
                timing,
                started,
            )
        }
        // Without a stored reference there is nothing to compare against, so the engine is never
        // opened.
        val reference = SpeakerOwnerEngine.reference(ctx) ?: return result(
            turns,
            evidence,
            groups,
            "registration_required",
            timing,
            started,
        )
        return try {
            // check throws IllegalStateException when the verifier is closed, the account changed
            // or the caller stopped; the generic catch below reports that as cancelled.
            check(isCurrent(active))
            // getEngine also stores the engine in the field, so only the first verify pays the
            // engine_prepare timing.
            val engine = engine ?: timing.measure(
                "engine_prepare"
            ) { getEngine(this) }
            // The cached decider is reused only while the reference id matches; a different
            // reference builds a new decider and records its id.
            val decider = decider?.takeIf { referenceId == reference.referenceId }
                ?: engine.decider(reference).also {
                    this.decider = it
                    referenceId = reference.referenceId
                }
            val segmentation = timing.measure(
                "segmentation"
            ) { engine.segmentation(pcm) }
            check(isCurrent(active))
            val regions = timing.measure(
                "owner_decision"
            ) {
                // The decider gets the same liveness check as a lambda, so it can stop part way.
                decider.decide(pcm, segmentation.rows, segmentation.offset, startSample, { isCurrent(active) })
            }
            check(isCurrent(active))
            regions.forEachIndexed { index, region ->
                val prefix = if (region.overlap) "overlap$index" else "r$index"
                val identity = when (region.identity) {
                    SpeakerOwnerDecider.Identity.SELF -> SpeakerConversationPolicy.Identity.SELF
                    SpeakerOwnerDecider.Identity.OTHER -> SpeakerConversationPolicy.Identity.OTHER
                    SpeakerOwnerDecider.Identity.UNDECIDED -> SpeakerConversationPolicy.Identity.UNDECIDED
                }
                // 16 samples per millisecond at 16 kHz
                val durationMs = (region.end - region.start) / 16L
                turns += SpeakerConversationProcessor.Turn(region.start, region.end, prefix)
                evidence += SpeakerConversationPolicy.Evidence(prefix, prefix, region.start.toLong(), region.end.toLong(), durationMs, null, null)
                groups[prefix] = SpeakerConversationPolicy.Group(
                    identity,
                    region.z,
                    if (region.z == null) 0 else 1,
                    durationMs,
                    region.reason,
                )
            }
            result(
                turns,
                evidence,
                groups,
                "computed",
                timing,
                started,
            )
        } catch (_: OutOfMemoryError) {
            // OutOfMemoryError and LinkageError are Errors, not Exceptions, so they need their own
            // catches; any regions converted before the failure are still returned.
            result(
                turns,
                evidence,
                groups,
                "insufficient_memory",
                timing,
                started,
            )
        } catch (_: LinkageError) {
            result(
                turns,
                evidence,
                groups,
                "runtime_unavailable",
                timing,
                started,
            )
        } catch (_: Exception) {
            // Liveness is checked again so that a stop raised by check or by the decider reads as
            // cancelled rather than as an engine or storage error.
            result(
                turns,
                evidence,
                groups,
                if (isCurrent(active)) "engine_or_storage_error" else "cancelled",
                timing,
                started,
            )
        }
    }

    /**
     * Copies the working collections so the Result does not share the lists being filled, and
     * measures elapsed time from started.
     */
    private fun result(
        turns: List<SpeakerConversationProcessor.Turn>,
        evidence: List<SpeakerConversationPolicy.Evidence>,
        groups: Map<String, SpeakerConversationPolicy.Group>,
        reason: String,
        stopwatch: SpeakerConversationTiming,
        started: Long,
    ) = Result(turns.toList(), evidence.toList(), groups.toMap(), reason, SystemClock.elapsedRealtime() - started, stopwatch.milliseconds())

    /**
     * All three must hold: the verifier is open, the bound account is still current, and the
     * caller's own check passes.
     */
    private fun isCurrent(active: () -> Boolean) = !closed && AccountStorage.isCurrent(ctx) && active()

    companion object {
        const val POLICY = "owner_knn_v5_20260917"

        /** Opens the engine and keeps it for this verifier. */
        @JvmStatic
        fun getEngine(verifier: SpeakerConversationVerifier) =
            SpeakerOwnerEngine.open(verifier.ctx).also { verifier.engine = it }
    }
}
