/*
 * Takes captured audio and sends it two ways: into a timed text stream, and as separate chunks to
 * a speaker verifier. A joiner then matches the stream's timed words to the verifier's speaker
 * spans, and each piece of text is saved in a KEEP or OTHER lane. append feeds the replay ring and
 * the stream, while submit turns float chunks into 16-bit samples and queues them on one model
 * thread. One coordinator thread drains the joiner every 500 ms, and also soon after each model
 * result, stream text or end of input, then saves outputs and starts late re-checks from the ring.
 * After finishInput, the finished callback fires once, when the stream is done and no model or
 * late work is left; close shuts down both executors.
 */
package com.alvabex

import android.content.Context
import android.os.Process
import android.os.SystemClock
import com.alvabex.collectioncontrol.AccountStorage
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The callbacks are called from the coordinator, the model thread or whatever thread drives the
 * stream, so they must tolerate being called from more than one thread.
 */
internal class SpeakerParallelTextPipeline(
    context: Context,
    firstSample: Long,
    private val active: () -> Boolean,
    private val save: (Boolean, String, Boolean) -> Unit,
    partial: (String) -> Unit,
    private val issue: (String) -> Unit,
    private val finished: () -> Unit,
    private val observed: (Long, Long, ShortArray, SpeakerConversationVerifier.Result, Boolean) -> Unit
) : SpeakerCapturePipeline {
    /**
     * Set by onLastPartial and read on the coordinator, so it is volatile; flush cannot close the
     * join until it is true.
     */
    @Volatile private var sttDone = false
    private val ctx = AccountStorage.bind(context)
    /**
     * May be null; then no join traces or audio chunks are recorded, and every audit call below is
     * skipped.
     */
    private val audit = SpeakerParallelAudit.attach(ctx, firstSample)
    private val closed = AtomicBoolean()
    private val ending = AtomicBoolean()
    private val notified = AtomicBoolean()
    /**
     * Absolute index of the next sample append expects, starting at firstSample; commit and
     * finishInput hand it to the joiner as the end of the input.
     */
    private val received = AtomicLong(firstSample)
    private val initial = firstSample
    private val completed = AtomicLong()
    private val failed = AtomicLong()
    private val rejected = AtomicLong()
    private val cancelled = AtomicLong()
    private val keepSaved = AtomicLong()
    private val otherSaved = AtomicLong()
    private val storageFailed = AtomicLong()
    private val maxModelMs = AtomicLong()
    private val modelPending = AtomicLong()
    /**
     * Holds 120 × 16,000 = 1,920,000 samples, so a late check can only reread audio still inside
     * that window.
     */
    private val ring = SpeakerPcmRing(RING_SECONDS * 16_000, firstSample)
    private val lateRunning = AtomicBoolean()
    private val latePending = AtomicLong()
    private val lateCompleted = AtomicLong()
    private val lateFailed = AtomicLong()
    private val lateExpired = AtomicLong()
    private val join = SpeakerTextJoiner(firstSample, audit?.let { recorder ->
        { trace: SpeakerTextJoiner.Trace -> recordJoin(recorder, trace) }
    })
    private val coordinator = ScheduledThreadPoolExecutor(1, NamedThreadFactory(1))
    /**
     * Not volatile. It is created and used inside tasks on the single-threaded models executor, so
     * only that thread touches it.
     */
    private var verifier: SpeakerConversationVerifier? = null
    /**
     * One worker and a queue of three: one chunk runs and up to three wait. A fifth concurrent
     * task is rejected, and the caller counts it and resolves it as empty.
     */
    private val models = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(3),
        NamedThreadFactory(0)
    )
    private val stream = SpeakerTimedStream(
        ctx,
        firstSample,
        ::current,
        { words, text, end -> join.offer(words, text, end, SystemClock.elapsedRealtime()); flushSoon() },
        partial,
        issue,
        { lastPartial -> onLastPartial(this, lastPartial) },
        audit?.let { recorder -> { sessionStart: Long, bytes: ByteArray -> recordChunk(recorder, sessionStart, bytes) } }
    )
    /**
     * Kept as a field so close can compare identity with the shared hook and clear it only if this
     * instance still owns it.
     */
    private val failureCheck: () -> Unit = {
        if (current()) issue("diagnostic_requested_failure")
    }

    init {
        // Resets the shared snapshot and takes over the process-wide diagnostic hook, replacing
        // the one of any earlier pipeline.
        lastStats = emptyMap()
        diagnosticFailure = failureCheck
        // Fixed delay, first run after 500 ms, so periodic drains cannot pile up behind a slow
        // drain.
        coordinator.scheduleWithFixedDelay(PipelineTask(this, 0), 500L, 500L, TimeUnit.MILLISECONDS)
    }

    fun current(): Boolean = !closed.get() && active() && AccountStorage.isCurrent(ctx)

    private fun flush() {
        if (!current()) return
        try {
            // Closing the join waits for four things: input ended, the stream reported its last
            // partial, no model chunk queued or running, and no late check in flight.
            val shouldClose = ending.get() && sttDone && modelPending.get() == 0L && latePending.get() == 0L
            join.drain(SystemClock.elapsedRealtime(), shouldClose).forEach(::persist)
            startLateCheck()
            lastStats = stats()
            // The compareAndSet makes finished fire at most once, even though flush runs both
            // periodically and on demand.
            if (shouldClose && join.pendingTexts() == 0 && notified.compareAndSet(false, true)) finished()
        } catch (e: Exception) {
            issue("timed_text_join_failed")
        }
    }

    private fun flushSoon() {
        if (closed.get()) return
        // After close, coordinator.shutdownNow makes execute throw, and that rejection is dropped
        // on purpose.
        try { coordinator.execute(PipelineTask(this, 2)) } catch (e: RejectedExecutionException) {}
    }

    private fun persist(out: SpeakerTextJoiner.Output) {
        if (!current()) return
        try {
            save(out.other, out.text, out.final)
            // Counts only saves that did not throw; a failing save is audited as unsaved and
            // reported through issue.
            if (out.other) otherSaved.incrementAndGet() else keepSaved.incrementAndGet()
            audit?.saved(out, true)
        } catch (e: Exception) {
            audit?.saved(out, false)
            storageFailed.incrementAndGet()
            issue("timed_text_storage_failed")
        }
    }

    override fun submit(id: Long, start: Long, end: Long, input: FloatArray) {
        // Both checks throw IllegalArgumentException before the joiner learns of the id.
        require(end - start == input.size.toLong())
        require(input.size in 1..128_000)
        // The id is registered even when the chunk is then skipped, and resolving it with no spans
        // lets the joiner stop waiting for it.
        join.submitted(id, start, end)
        if (!current() || ending.get()) { join.resolve(id, emptyList()); return }
        // Clamp so that full-scale input does not wrap around.
        val samples = ShortArray(input.size) { index ->
            (input[index] * 32_768f).toInt().coerceIn(-32_768, 32_767).toShort()
        }
        // Raised before execute so flush cannot see zero pending while the task waits in the
        // queue. The task's finally, or the rejection path, lowers it again.
        modelPending.incrementAndGet()
        val task = Task(samples, false) { submitTask(samples, start, id) }
        try {
            models.execute(task)
        } catch (e: RejectedExecutionException) {
            rejected.incrementAndGet()
            modelPending.decrementAndGet()
            // Zeroes the sample copy that will never run.
            task.discard()
            join.resolve(id, emptyList())
            flushSoon()
        }
    }

    override fun reserve(id: Long, start: Long) {
        join.reserve(id, start)
    }

    private fun submitTask(samples: ShortArray, start: Long, id: Long) {
        try {
            // A chunk dequeued after the pipeline stopped being current counts as cancelled. The
            // finally block still lowers modelPending.
            if (!current()) { cancelled.incrementAndGet(); return }
            // Created lazily on first use, so the verifier's setup cost is paid on the model
            // thread, not the caller's.
            val value = (verifier ?: SpeakerConversationVerifier(ctx).also { verifier = it })
                .verify(samples, { current() }, start)
            audit?.model(id, start, samples, value)
            // Counts every verify that returned, including results that are cancelled or failed,
            // which are counted again below.
            completed.incrementAndGet()
            when {
                value.reason == "cancelled" -> cancelled.incrementAndGet()
                value.failed -> failed.incrementAndGet()
            }
            maxModelMs.accumulateAndGet(value.elapsedMs, LongCombiner(0))
            // A failed result resolves with no spans, so its words stay unassigned to any lane
            // from this chunk.
            join.resolve(id, if (value.failed) emptyList() else spansOf(start, value))
            if (current()) observed(id, start, samples, value, true)
        } catch (e: Exception) {
            failed.incrementAndGet()
            join.resolve(id, emptyList())
        } catch (e: LinkageError) {
            failed.incrementAndGet()
            join.resolve(id, emptyList())
        } catch (e: OutOfMemoryError) {
            failed.incrementAndGet()
            join.resolve(id, emptyList())
        } finally {
            modelPending.decrementAndGet()
            // Wakes the coordinator so a result, or a pending count reaching zero, is acted on
            // without waiting for the next 500 ms tick.
            flushSoon()
        }
    }

    /**
     * Turn times are relative to the chunk, so each is shifted by start. For example, start 32,000
     * with a turn at 1,600..8,000 gives the span 33,600..40,000.
     */
    private fun spansOf(start: Long, value: SpeakerConversationVerifier.Result): List<SpeakerWordTextRouter.Span> =
        value.turns.map { turn ->
            val identity = value.groups[turn.speaker]?.identity
            // Only a speaker whose group identity is OTHER goes to the OTHER lane. A missing group
            // or any other identity goes to KEEP.
            SpeakerWordTextRouter.Span(
                start + turn.start,
                start + turn.end,
                if (identity == SpeakerConversationPolicy.Identity.OTHER) SpeakerWordTextRouter.Lane.OTHER
                else SpeakerWordTextRouter.Lane.KEEP
            )
        }

    override fun append(start: Long, pcm: ByteArray, voiced: Boolean) {
        // Blocks must be contiguous. The count is in 16-bit samples, so a 640-byte block advances
        // received by 320.
        require(start == received.get())
        received.addAndGet(pcm.size / 2L)
        ring.write(start, pcm)
        stream.offer(start, pcm)
    }

    override fun commit() { join.commit(received.get()) }

    /**
     * Map plus lets a key below override a key of the same name from the stream's stats.
     */
    override fun stats(): Map<String, Long> = stream.stats() + mapOf(
        "parallelReceivedSamples" to received.get() - initial,
        "completedInputs" to completed.get(),
        "failedInputs" to failed.get(),
        "queueRejectedInputs" to rejected.get(),
        "parallelCancelledInputs" to cancelled.get(),
        "parallelModelPending" to modelPending.get(),
        "parallelMaxModelMs" to maxModelMs.get(),
        "parallelPendingTexts" to join.pendingTexts().toLong(),
        "parallelTimedOutTexts" to join.timedOutTexts,
        "parallelJoinedWords" to join.joinedWords,
        "parallelKeepSaved" to keepSaved.get(),
        "parallelOtherSaved" to otherSaved.get(),
        "parallelStorageFailed" to storageFailed.get(),
        "parallelFinished" to if (notified.get()) 1L else 0L,
        "lateChecksRequested" to join.lateRequested,
        "lateChecksCompleted" to lateCompleted.get(),
        "lateChecksFailed" to lateFailed.get(),
        "lateChecksAudioExpired" to lateExpired.get(),
        "lateChecksTimedOut" to join.lateTimedOut,
        "lateChecksPending" to latePending.get()
    )

    private fun startLateCheck() {
        // Runs one late check at a time, and only while no regular model chunk is pending, so late
        // work never delays live chunks.
        if (ending.get() || !current() || modelPending.get() > 0L || !lateRunning.compareAndSet(false, true)) return
        try {
            val check = join.takeLateCheck()
            if (check != null) {
                // A null result means the ring no longer holds the requested range.
                val audio = ring.copyTail(check.start, check.end, 16_000)
                if (audio != null) {
                    val (start, samples) = audio
                    latePending.incrementAndGet()
                    // Passed to verify and checked before it. It turns false once input ends or
                    // the pipeline stops being current.
                    val active = { canStartLateCheck(this) }
                    val task = Task(samples, true) {
                        var spans: List<SpeakerWordTextRouter.Span>? = null
                        try {
                            try {
                                if (active()) {
                                    val value = (verifier ?: SpeakerConversationVerifier(ctx).also { verifier = it })
                                        .verify(samples, active, -1L)
                                    audit?.model(check.id, start, samples, value)
                                    // Only a result whose reason is "computed" counts as a
                                    // success. Any other result leaves spans null and is recorded
                                    // as a failed check.
                                    if (value.reason == "computed") spans = spansOf(start, value)
                                    if (current()) observed(check.id, start, samples, value, true)
                                }
                            } catch (e: Exception) {
                                // A failed check is recorded below as having no spans.
                            } catch (e: LinkageError) {
                            } catch (e: OutOfMemoryError) {
                            }
                            if (spans != null) lateCompleted.incrementAndGet() else lateFailed.incrementAndGet()
                            // A returned start later than the requested one means the ring had
                            // lost the beginning. The check is then reported as unavailable, with
                            // whatever spans were found for the remaining audio.
                            if (start > check.start) {
                                lateExpired.incrementAndGet()
                                join.lateAudioUnavailable(check.id, start, spans ?: emptyList())
                            } else if (spans != null) join.resolveLate(check.id, spans) else join.failLate(check.id)
                        } finally {
                            latePending.decrementAndGet()
                            lateRunning.set(false)
                            flushSoon()
                        }
                    }
                    try {
                        models.execute(task)
                        // The task clears lateRunning once it is done.
                        return
                    } catch (e: RejectedExecutionException) {
                        // Undoes the pending count and fails the check so the joiner does not wait
                        // for it, then falls through to clear lateRunning.
                        task.discard(); latePending.decrementAndGet()
                        lateFailed.incrementAndGet(); join.failLate(check.id); flushSoon()
                    } catch (e: OutOfMemoryError) {
                        task.discard(); latePending.decrementAndGet()
                        lateFailed.incrementAndGet(); join.failLate(check.id); flushSoon()
                    }
                } else {
                    lateExpired.incrementAndGet()
                    join.lateAudioUnavailable(check.id)
                    flushSoon()
                }
            }
        } catch (t: Throwable) {
            // Clears the flag before rethrowing so later flushes can start late checks again.
            lateRunning.set(false); throw t
        }
        // Reached when there is no check, the audio has expired or the task was rejected; a task
        // that was queued clears the flag itself.
        lateRunning.set(false)
    }

    class Task(
        val pcm: ShortArray,
        val late: Boolean = false,
        val work: () -> Unit
    ) : Runnable {
        override fun run() {
            // Zeroes the samples after the work, whether it succeeded or threw.
            try { work() } finally { pcm.fill(0) }
        }
        fun discard() = pcm.fill(0)
    }

    override fun finishInput() {
        // Only the first call takes effect. The joiner gets the final sample count, then the
        // stream is told to finish.
        if (!ending.compareAndSet(false, true)) return
        join.finishInput(received.get())
        stream.finishInput()
        flushSoon()
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // The shared hook is cleared only if it is still this instance's, so a newer pipeline's
        // hook survives.
        if (diagnosticFailure === failureCheck) diagnosticFailure = null
        lastStats = stats()
        stream.close()
        join.close()
        // Interrupts the coordinator and drops queued flushes, so flush and finished are no longer
        // driven from it.
        coordinator.shutdownNow()
        ring.clear()
        val drained = ArrayList<Runnable>()
        // Queued model tasks never run. Each is zeroed, and its counter is lowered by hand: late
        // tasks reduce latePending, the rest reduce modelPending and count as cancelled.
        models.queue.drainTo(drained)
        for (runnable in drained) {
            val task = runnable as? Task
            task?.discard()
            if (task?.late == true) {
                latePending.decrementAndGet()
            } else {
                modelPending.decrementAndGet()
                cancelled.incrementAndGet()
            }
        }
        try {
            // Queued behind any task already running on the single model thread. shutdown still
            // lets it run, and the finally makes sure shutdown happens even if execute throws.
            models.execute(PipelineTask(this, 1))
        } finally {
            models.shutdown()
        }
    }

    override fun isFinished(): Boolean = notified.get()

    companion object {
        private const val RING_SECONDS = 120
        // Shared across all pipeline instances; requestFailureCheck throws IllegalStateException
        // when no pipeline has registered a hook.
        @Volatile private var diagnosticFailure: (() -> Unit)? = null
        // The last stats snapshot taken by flush or close, readable after the pipeline is gone.
        @Volatile private var lastStats: Map<String, Long> = emptyMap()

        fun latestStats(): Map<String, Long> = lastStats
        fun requestFailureCheck() {
            checkNotNull(diagnosticFailure).invoke()
        }

        @JvmStatic
        fun newModelThread(runnable: Runnable) =
            Thread(RunnableDispatch(runnable, 0), "SpeakerParallelModel").apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            }

        @JvmStatic
        fun runWithPriority(runnable: Runnable) {
            // The one-argument form sets the priority of the calling thread before it runs the
            // work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
            runnable.run()
        }

        @JvmStatic
        fun newCoordinatorThread(runnable: Runnable) =
            Thread(runnable, "SpeakerTextJoin").apply { isDaemon = true }

        @JvmStatic
        fun submitTask(pipeline: SpeakerParallelTextPipeline, samples: ShortArray, start: Long, id: Long): Any {
            pipeline.submitTask(samples, start, id)
            return Unit
        }

        @JvmStatic
        fun runFailureCheck(pipeline: SpeakerParallelTextPipeline): Any {
            pipeline.failureCheck()
            return Unit
        }

        @JvmStatic
        fun canStartLateCheck(pipeline: SpeakerParallelTextPipeline): Boolean =
            pipeline.current() && !pipeline.ending.get()

        @JvmStatic
        fun flushNow(pipeline: SpeakerParallelTextPipeline) = pipeline.flush()

        @JvmStatic
        fun flushSoonNow(pipeline: SpeakerParallelTextPipeline) = pipeline.flush()

        /** Closes the verifier on the model thread, after any running verify. */
        @JvmStatic
        fun finishClose(pipeline: SpeakerParallelTextPipeline) {
            pipeline.verifier?.close()
            pipeline.verifier = null
            // Stats are taken after the verifier is released, so the audit gets the final
            // counters.
            pipeline.audit?.finish(pipeline.stats())
        }

        @JvmStatic
        fun longMax(left: Long, right: Long): Long = maxOf(left, right)

        @JvmStatic
        fun onLastPartial(pipeline: SpeakerParallelTextPipeline, lastPartial: String): Any = with(pipeline) {
            if (current() && lastPartial.isNotBlank()) {
                try {
                    // Posted to the coordinator before flushSoon posts its flush. The single
                    // thread runs them in order, so this text is saved before the flush that may
                    // end the session.
                    coordinator.execute { persist(SpeakerTextJoiner.Output(false, lastPartial, false)) }
                } catch (e: RejectedExecutionException) {}
            }
            // Set even when the text is blank or the pipeline is no longer current, so closing
            // never waits on the stream.
            sttDone = true
            flushSoon()
        }

        @JvmStatic
        fun recordJoin(recorder: SpeakerParallelAudit.Recorder, trace: SpeakerTextJoiner.Trace): Any =
            recorder.joined(trace)

        @JvmStatic
        fun recordChunk(recorder: SpeakerParallelAudit.Recorder, sessionStart: Long, bytes: ByteArray): Any =
            recorder.audio(sessionStart, bytes)
    }
}
