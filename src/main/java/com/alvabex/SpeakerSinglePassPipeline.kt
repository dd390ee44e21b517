/*
 * Verifies each submitted audio segment on one background worker and tells the PCM filter which
 * sample ranges to exclude. Submit converts floats to 16-bit PCM and queues a Task. The worker
 * verifies it, masks turns of speaker groups marked OTHER, resolves the segment in the filter and
 * reports to the observed callback. The closed and finishing flags are checked before queueing and
 * again on the worker.
 */
package com.alvabex

import android.content.Context
import android.os.Process
import com.alvabex.collectioncontrol.AccountStorage
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal class SpeakerSinglePassPipeline(
    context: Context,
    firstSample: Long,
    private val active: () -> Boolean,
    output: (SpeakerPcmFilter.Delivery) -> Unit,
    private val observed: (Long, Long, ShortArray, SpeakerConversationVerifier.Result, Boolean) -> Unit
) : SpeakerCapturePipeline {
    private val filter = SpeakerPcmFilter(firstSample, output = output)
    private val ctx = AccountStorage.bind(context)
    private var verifier: SpeakerConversationVerifier? = null
    private val closed = AtomicBoolean(false)
    private val finishing = AtomicBoolean(false)
    private val completed = AtomicLong()
    private val failed = AtomicLong()
    private val rejected = AtomicLong()
    /**
     * With one worker and a queue of two, at most three segments are held at once. A further
     * submit is rejected rather than blocking the caller.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(2), NamedThreadFactory(2))
    override fun reserve(id: Long, start: Long) = filter.reserve(id, start)
    override fun append(start: Long, pcm: ByteArray, voiced: Boolean) = filter.append(start, pcm, voiced)

    override fun submit(
        id: Long,
        start: Long,
        end: Long,
        input: FloatArray
    ) {
        filter.finish(id, end)
        // Input must hold exactly one float per sample between start and end, with 1 to 128000
        // samples; otherwise IllegalArgumentException is thrown.
        require(end - start == input.size.toLong() && input.size in 1..128000)
        if (closed.get() || finishing.get() || !filter.isPending(id)) {
            filter.resolve(id, emptyList()); return
        }
        // Scales floats to 16-bit samples with clipping: 0.5 becomes 16384, 1.0 gives 32768 and is
        // clipped to 32767, and -1.0 stays -32768.
        val pcm = ShortArray(input.size) { index ->
            (input[index] * 32768f).toInt().coerceIn(-32768, 32767).toShort() }
        val task = Task(pcm) { runSubmitTask(this, pcm, start, id) }
        try { executor.execute(task) } catch (error: RejectedExecutionException) {
            // A rejected segment is counted and resolved with no exclusions, so the filter does
            // not wait on it, and its samples are zeroed.
            rejected.incrementAndGet(); try { filter.resolve(id, emptyList()) } finally { task.discard() } }
    }

    override fun finishInput() {
        // Only the first call takes effect; later submits and already queued work then see
        // finishing and skip verification.
        if (!finishing.compareAndSet(false, true)) return
        filter.keepRemaining()
    }

    override fun commit() = filter.commit()
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Draining the queue leaves room for the cleanup task, which would otherwise be rejected
        // when two segments are already waiting. Drained tasks never run, so their samples are
        // zeroed here.
        filter.close(); val drained = ArrayList<Runnable>(); executor.queue.drainTo(drained)
        for (task in drained) if (task is Task) task.discard()
        try {
            executor.execute(CleanupTask(this, 5))
        } finally { executor.shutdown() }
    }

    override fun stats(): Map<String, Long> = filter.stats() + mapOf(
        "completedInputs" to completed.get(),
        "failedInputs" to failed.get(),
        "queueRejectedInputs" to rejected.get()
    )

    private fun failure(reason: String) = SpeakerConversationVerifier.Result(
        emptyList(), emptyList(), emptyMap(), reason, 0L, emptyMap()
    )

    class Task(
        val pcm: ShortArray,
        val run: () -> Unit
    ) : Runnable {
        override fun run() {
            try { run.invoke() } finally {
                java.util.Arrays.fill(pcm, 0.toShort())
            }
        }

        // Clears the buffered samples without running the task.
        fun discard() = java.util.Arrays.fill(pcm, 0.toShort())
    }

    companion object {
        @JvmStatic
        fun newSpeakerThread(runnable: Runnable) =
            Thread(RunnableDispatch(runnable, 1), "SpeakerSinglePass").apply { isDaemon = true }

        @JvmStatic
        fun runAtDefaultPriority(runnable: Runnable) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
            runnable.run()
        }

        @JvmStatic
        fun runSubmitTask(pipeline: SpeakerSinglePassPipeline, pcm: ShortArray, start: Long, id: Long): Any = with(pipeline) {
            // State is checked again here because the segment may have waited in the queue while
            // the pipeline was closed or finishing, or while the segment stopped being pending.
            if (!closed.get() && !finishing.get() && active() && filter.isPending(id)) {
                val result = try {
                    (verifier ?: SpeakerConversationVerifier(ctx).also {
                        verifier = it }).verify(pcm) {
                        !closed.get() && !finishing.get() && active() && filter.isPending(id)
                    }
                } catch (error: Exception) { failure("engine_or_storage_error") }
                catch (error: LinkageError) { failure("runtime_unavailable") }
                catch (error: OutOfMemoryError) { failure("insufficient_memory") }
                // Every attempt counts as completed, and only failures whose reason is not
                // cancelled count as failed.
                completed.incrementAndGet()
                if (result.failed && result.reason != "cancelled") {
                    failed.incrementAndGet()
                }
                if (!closed.get() && active()) {
                    // Only a successful result with turns produces exclusions: exclusive turns
                    // whose speaker group is OTHER become masked ranges, so a failure masks
                    // nothing.
                    val excluded = if (!result.failed && result.turns.isNotEmpty()) {
                        SpeakerConversationProcessor.exclusive(
                            pcm.size,
                            result.turns
                        ).filter { turn ->
                            result.groups[turn.speaker]?.identity ==
                                SpeakerConversationPolicy.Identity.OTHER
                        }.map { SpeakerTranscriptMaskPolicy.Range(it.start, it.end) }
                    } else emptyList()
                    val retained = filter.resolve(id, excluded)
                    observed(id, start, pcm, result, retained)
                }
            }
        }

        @JvmStatic
        fun clearVerifier(pipeline: SpeakerSinglePassPipeline) {
            pipeline.verifier?.close()
            pipeline.verifier = null
        }
    }
}
