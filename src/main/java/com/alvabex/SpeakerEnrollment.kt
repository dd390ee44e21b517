/*
 * Runs speaker enrollment: it records 8-second microphone takes, turns each into an embedding
 * through a cached SpeakerOwnerEngine, and keeps up to TAKES of them for the current account. An
 * embedding either joins the set directly or is staged in a draft that saveDraft later moves into
 * the set. finalizeEnroll needs exactly TAKES takes; it sums them, scales the sum to unit length
 * and saves it as the account's WeSpeakerReference. An atomic flag admits one capture at a time,
 * and the object's monitor guards the takes, draft and engine. A generation counter, bumped by
 * every reset, lets a recording that is already running notice it was cancelled. Each public call
 * returns a result map with "ok" and, on refusal, a "reason".
 */
package com.alvabex

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import com.alvabex.collectioncontrol.AccountHandle
import com.alvabex.collectioncontrol.AccountStorage
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 화자 등록 백엔드.
 *
 * 8초 녹음을 세 번 받아 각각 화자 임베딩을 추출하고, 세 임베딩의 합을 정규화한 기준을
 * 현재 계정의 [WeSpeakerReferenceStore]에 저장한다.
 */
object SpeakerEnrollment {

    private const val TAG = "SpeakerEnroll"
    private const val SR = 16000
    /**
     * Threshold on the RMS of float samples in [-1, 1]; for example, a take with RMS 0.010 is
     * refused as too quiet.
     */
    private const val VOICED_RMS = 0.012f
    /**
     * Kept apart from the object's monitor, so the monitor is not held during the 8-second
     * recording.
     */
    private val captureInProgress = AtomicBoolean(false)

    /**
     * Accepted embeddings for takesOwner, never more than TAKES; each is zeroed before it is
     * dropped.
     */
    private val takes = ArrayList<FloatArray>()
    private val draft = SpeakerEnrollmentDraft()
    /**
     * Opened on first embedding and reused; reset and closeEngine close it and set it to null, so
     * the next use reopens it.
     */
    private var ownerEngine: SpeakerOwnerEngine? = null
    /**
     * The account the current takes belong to; when a capture comes from another account, the set
     * is reset first.
     */
    private var takesOwner: AccountHandle? = null
    /**
     * Volatile because isCaptureActive reads it from the recording loop without holding the lock.
     */
    @Volatile private var enrollmentGeneration = 0L

    @Synchronized
    fun reset() {
        // Bumped first so that any recording or embedding in flight fails its generation check and
        // is discarded.
        enrollmentGeneration++
        draft.clear()
        takes.forEach { it.fill(0f) }
        takes.clear()
        takesOwner = null
        // Close failures are ignored; the finally block still clears the field so a broken engine
        // is not reused.
        try {
            ownerEngine?.close()
        } catch (_: Exception) {
        } finally {
            ownerEngine = null
        }
    }

    /**
     * The context is not used; this does the same as reset().
     */
    fun reset(context: Context) {
        reset()
    }

    /**
     * True only while the account is still current and no reset has happened since the generation
     * was read.
     */
    private fun isCaptureActive(context: Context, generation: Long): Boolean =
        AccountStorage.isCurrent(context) && generation == enrollmentGeneration

    // ─────────── 등록 시작 ───────────

    /** 녹음 1회를 곧바로 등록 세트에 추가한다. */
    fun capture(context: Context, durationMs: Int): Map<String, Any?> =
        captureWithMode(context, durationMs, deferSave = false)

    fun hasCentroid(context: Context): Boolean = SpeakerOwnerEngine.ready(context)

    /** 녹음 결과를 임시 draft로만 올리고 draft id를 돌려준다. 세트 편입은 [saveDraft]에서 한다. */
    fun captureDraft(context: Context, durationMs: Int): Map<String, Any?> =
        captureWithMode(context, durationMs, deferSave = true)

    private fun captureWithMode(context: Context, durationMs: Int, deferSave: Boolean): Map<String, Any?> {
        // Only exactly 8000 ms is accepted; 7999 is refused before the busy flag is touched.
        if (durationMs != 8_000) {
            return rejected("registration_requires_eight_seconds")
        }
        // A second caller gets "busy" at once instead of waiting.
        if (!captureInProgress.compareAndSet(false, true)) return rejected("busy")
        val start = SystemClock.elapsedRealtime()
        return try {
            captureExclusive(context, durationMs, deferSave)
        } finally {
            // Cleared on every exit, including refusals and exceptions inside captureExclusive.
            captureInProgress.set(false)
            // 한 발화(8초) 처리에 걸린 시간.
            Log.i(TAG, "capture 소요 ${SystemClock.elapsedRealtime() - start}ms")
        }
    }

    private fun captureExclusive(context: Context, durationMs: Int, deferSave: Boolean): Map<String, Any?> {
        val owner = AccountStorage.owner(context)
        // A null owner id counts as an account change.
        if (!AccountStorage.isCurrent(context) || owner.id == null) return rejected("account_changed")
        if (VoicePipeSttService.isRunning() || AudioRecordingService.isRunning) return rejected("microphone_busy")
        val generation: Long
        synchronized(this) {
            if (takesOwner != owner) {
                reset()
                takesOwner = owner
            }
            // Both paths refuse here when the set is full, so a fourth take never reaches it.
            if (takes.size >= TAKES) return rejected("three_samples_already_saved")
            // Starting a capture discards any draft staged earlier and not yet saved.
            draft.clear()
            generation = enrollmentGeneration
        }
        // Runs outside the lock, so reset can happen meanwhile; the generation check then stops
        // the loop early and makes record return null.
        val fs = record(durationMs) { isCaptureActive(context, generation) } ?: return rejected("record")
        return try {
            val energy = rms(fs)
            // 무성 신호 검출 — 너무 작은 신호는 등록 샘플로 받지 않는다.
            if (energy < VOICED_RMS) return invalid("registration_too_quiet", energy)
            val (vec, reason) = ownerEmbedding(context, fs)
            if (vec == null) return invalid(reason, energy)
            // Checked again after the embedding, because a reset or an account switch may have
            // happened during it.
            val outcome = synchronized(this) {
                if (!isCaptureActive(context, generation)) {
                    vec.fill(0f)
                    return rejected("cancelled")
                }
                takesOwner = owner
                // Deferred mode reports the count without the staged take; the take only counts
                // once saveDraft accepts it.
                if (deferSave) return mapOf(
                    "ok" to true,
                    "valid" to true,
                    "count" to takes.size,
                    "draftId" to draft.stage(vec),
                    "rms" to energy,
                )
                takes += vec
                mapOf(
                    "ok" to true,
                    "valid" to true,
                    "count" to takes.size,
                    "rms" to energy,
                )
            }
            Log.i(TAG, "capture ok — count=${takes.size} rms=$energy")
            outcome
        } finally {
            // Zeroes the recording on every exit path, including the early returns above.
            fs.fill(0f)
        }
    }

    // ─────────── 등록 완료 ───────────

    @Synchronized
    fun finalizeEnroll(context: Context): Map<String, Any?> {
        // An account mismatch returns without resetting, so the other account's takes stay in
        // place.
        if (!AccountStorage.isCurrent(context) || takesOwner != AccountStorage.owner(context)) {
            return mapOf("ok" to false, "reason" to "account_changed")
        }
        val count = takes.size
        // A wrong count discards the partial set, so enrollment starts again from the first take.
        if (count != TAKES) {
            reset()
            return mapOf(
                "ok" to false,
                "reason" to "three_samples_required",
                "count" to count,
            )
        }
        val sims = ArrayList<Double>()
        // Each unordered pair is compared once; three takes give the pairs (0,1), (0,2) and (1,2).
        for (i in 0 until count) for (j in i + 1 until count) {
            sims += AsNormScorer.dot(takes[i], takes[j])
        }
        Log.i(TAG, "🔬 등록 일관성 ${sims.joinToString(" ") { "%.3f".format(it) }}")

        val dim = WeSpeakerReference.DIMENSION
        val acc = FloatArray(dim)
        // Adds the takes component by component; each take must be at least DIMENSION long.
        for (t in takes) for (k in 0 until dim) acc[k] += t[k]
        var nrm = 0.0
        for (k in 0 until dim) nrm += acc[k].toDouble() * acc[k]
        nrm = sqrt(nrm)
        // A sum whose length is nearly zero cannot be scaled to unit length, so the set is
        // refused.
        if (nrm < 1e-9) {
            reset()
            return mapOf(
                "ok" to false,
                "reason" to "inconsistent_samples",
                "count" to count,
            )
        }
        for (k in 0 until dim) acc[k] = (acc[k] / nrm).toFloat()
        // Mean of the pairwise dot products; it is reported back and is not checked against any
        // limit.
        val consistency = sims.average().takeIf { sims.isNotEmpty() } ?: 0.0

        return try {
            // A missing id throws here and is reported as storage_error by the catch below.
            val owner = AccountStorage.owner(context).id ?: error("Required value was null.")
            val store = store(context)
            val reference = WeSpeakerReference(
                accountId = owner,
                referenceId = UUID.randomUUID().toString(),
                enrolledAtMs = System.currentTimeMillis(),
                sourceCount = count,
                vector = acc,
            )
            val previous = store.read(owner)
            // Passes the id of the reference being replaced, or null when none is stored.
            store.save(reference, previous?.referenceId)
            Log.i(TAG, "finalize — 기준 저장 (takes=$count)")
            // Discovery results are cleared and rebuilt for the new reference; failures here do
            // not change "ok".
            runCatching { VoiceOwnerDiscovery.clear(context) }
            runCatching { VoiceOwnerDiscovery.processStoredDays(context) }
                .onFailure { Log.w(TAG, "process stored days: $it") }
            mapOf("ok" to true, "count" to count, "consistency" to consistency)
        } catch (error: Exception) {
            Log.e(TAG, "기준 저장 실패", error)
            mapOf("ok" to false, "reason" to "storage_error")
        } finally {
            // Runs on both success and failure, so every finalize call leaves an empty set.
            acc.fill(0f)
            reset()
        }
    }

    /** 진행 중인 등록 세트와 계정 기준을 모두 삭제한다. */
    fun clearEnrollmentData(context: Context): Boolean {
        reset()
        return try {
            // With no account there is nothing to delete, and the result counts as success.
            val owner = AccountStorage.owner(context).id ?: return true
            store(context).delete(owner)
        } catch (error: Exception) {
            Log.e(TAG, "등록 기준 삭제 실패", error)
            false
        }
    }

    /** 한 임시 draft를 계정 확인 후 정식 세트에 포함한다. */
    @Synchronized
    fun saveDraft(context: Context, draftId: Long): Map<String, Any?> {
        if (!AccountStorage.isCurrent(context) || takesOwner != AccountStorage.owner(context)) {
            return rejected("account_changed")
        }
        // Refused while a capture runs, because that capture clears and restages the draft.
        if (captureInProgress.get()) return rejected("busy")
        if (takes.size >= TAKES) return rejected("three_samples_already_saved")
        // draft.accept gives null when draftId does not match the staged draft.
        val accepted = draft.accept(draftId) ?: return rejected("draft_changed")
        takes += accepted
        return mapOf("ok" to true, "count" to takes.size)
    }

    /** 한 번 녹음해 저장된 기준과의 코사인 유사도를 돌려준다. */
    fun verifyOnce(context: Context, durationMs: Int): Map<String, Any?> {
        // Needs a stored reference; unlike capture, this path takes any duration and has no busy
        // flag or generation check.
        val target = SpeakerOwnerEngine.reference(context)
            ?: return mapOf("ok" to false, "reason" to "no_centroid")
        val fs = record(durationMs)
            ?: return mapOf("ok" to false, "reason" to "record")
        return try {
            val energy = rms(fs)
            val (vec, reason) = ownerEmbedding(context, fs)
            if (vec == null) return mapOf(
                "ok" to false,
                "reason" to reason,
                "rms" to energy,
            )
            // The embedding is zeroed even if the scoring throws.
            val cos = try {
                AsNormScorer.dot(vec, target.vector)
            } finally {
                vec.fill(0f)
            }
            Log.i(TAG, "verifyOnce cosine=$cos rms=$energy")
            mapOf("ok" to true, "cosine" to cos.toFloat(), "rms" to energy)
        } finally {
            fs.fill(0f)
            // The engine is closed after every verification, so each call reopens it.
            closeEngine()
        }
    }

    // The embedding runs under the lock too, so reset() can't close the engine while it is in use.
    @Synchronized
    private fun ownerEmbedding(context: Context, fs: FloatArray): Pair<FloatArray?, String?> = try {
        // Held under the object's lock, so the lazy open runs at most once at a time.
        val engine = ownerEngine ?: SpeakerOwnerEngine.open(context).also { ownerEngine = it }
        // Scales back to 16-bit values; 0.5 becomes 16383 and 1.0 becomes 32767, and values
        // outside [-1, 1] are clamped.
        val pcm = ShortArray(fs.size) { index -> (fs[index] * 32767f).toInt().coerceIn(-32768, 32767).toShort() }
        try {
            engine.enrollmentEmbedding(pcm)
        } finally {
            pcm.fill(0)
        }
    } catch (error: Exception) {
        Log.e(TAG, "owner engine unavailable", error)
        closeEngine()
        null to "owner_engine"
    } catch (error: LinkageError) {
        closeEngine()
        null to "runtime_unavailable"
    } catch (error: OutOfMemoryError) {
        closeEngine()
        null to "insufficient_memory"
    }

    private fun closeEngine() = synchronized(this) {
        try { ownerEngine?.close() } catch (_: Exception) { } finally { ownerEngine = null }
    }

    // ─────────── 내부 ───────────

    private fun store(context: Context): WeSpeakerReferenceStore = SpeakerOwnerEngine.store(context)

    /**
     * AudioRecord로 durationMs 동안 16kHz mono float[-1..1] PCM 녹음.
     *
     * [stillActive]가 false를 돌려주면(계정 전환·등록 취소) 남은 구간을 버리고 조기 종료한다.
     * 기본값은 항상 true.
     * 요청한 길이를 다 채웠고 아직 유효할 때만 결과를 반환하고, 그 밖에는 null을 돌려준다.
     */
    private fun record(durationMs: Int, stillActive: () -> Boolean = { true }): FloatArray? =
        SpeakerCaptureGate.acquire()?.use { recordOwned(durationMs, stillActive) }

    private fun recordOwned(durationMs: Int, stillActive: () -> Boolean): FloatArray? {
        val sr = SR
        val ch = AudioFormat.CHANNEL_IN_MONO
        val fmt = AudioFormat.ENCODING_PCM_16BIT
        val bufSize = AudioRecord.getMinBufferSize(sr, ch, fmt)
        if (bufSize <= 0) return null
        val recorder = try {
            // Allocates twice the reported minimum buffer size.
            AudioRecord(MediaRecorder.AudioSource.MIC, sr, ch, fmt, bufSize * 2)
        } catch (e: SecurityException) {
            Log.e(TAG, "AudioRecord 권한 없음", e)
            return null
        }
        // A recorder that failed to initialize is released at once, and the method returns null.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return null
        }
        // At 16000 Hz, 8000 ms gives 16000 * 8000 / 1000 = 128000 samples.
        val want = sr * durationMs / 1000
        val buf = ShortArray(bufSize)
        val fs = FloatArray(want)
        var idx = 0
        var result: FloatArray? = null
        try {
            recorder.startRecording()
            while (idx < want && stillActive()) {
                // Never reads more than the samples still missing.
                val toRead = min(bufSize, want - idx)
                val n = recorder.read(buf, 0, toRead)
                // 읽기 실패(0 이하)면 녹음을 끝낸다.
                if (n <= 0) break
                for (i in 0 until n) {
                    if (idx >= fs.size) break
                    // Dividing by 32768 maps -32768 to -1.0 and 32767 to just under 1.0.
                    fs[idx] = buf[i] / 32768f
                    idx++
                }
            }
            // Returns a copy only when the buffer is full and still valid, because fs is zeroed in
            // the finally block.
            if (idx == want && stillActive()) {
                result = fs.copyOf(want)
            }
            try {
                recorder.stop()
            } catch (_: Exception) {
            }
        } catch (_: Exception) {
            try {
                recorder.stop()
            } catch (_: Exception) {
            }
        } finally {
            try {
                recorder.release()
            } catch (_: Exception) {
            }
            buf.fill(0)
            fs.fill(0f)
        }
        return result
    }

    /**
     * Square root of the mean square; an empty array gives 0/0, which is NaN.
     */
    private fun rms(fs: FloatArray): Float {
        var s = 0.0
        for (v in fs) s += v.toDouble() * v
        return sqrt(s / fs.size).toFloat()
    }

    /**
     * Used for refusals made before or instead of an embedding; "ok" is false.
     */
    private fun rejected(reason: String): Map<String, Any?> {
        Log.w(TAG, "capture 거절 — $reason")
        return mapOf("ok" to false, "reason" to reason)
    }

    /**
     * Marks a take that was recorded but not kept: "ok" is true and "valid" is false, with the
     * current count.
     */
    private fun invalid(reason: String?, energy: Float): Map<String, Any?> {
        Log.w(TAG, "등록 녹음 거절 — $reason")
        return mapOf("ok" to true, "valid" to false, "count" to takes.size, "rms" to energy, "reason" to reason)
    }

    /**
     * finalizeEnroll needs exactly this many takes, and both capture and saveDraft refuse to go
     * past it.
     */
    const val TAKES = 3
}
