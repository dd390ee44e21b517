/*
 * Buffers paired 16-bit PCM deliveries, a keep lane and a quarantine lane, and turns them one by
 * one into saved text through an injected recognizer. offer copies voiced deliveries into a
 * blocking queue under the object monitor. run, reachable through processQueue, drains the queue,
 * decodes each lane in chunks and calls recognize while holding a fair semaphore that every
 * instance shares. Results go to save, observed and issue, and counters record them for stats.
 * finishInput lets run stop once the queue is empty, and close also drops pending items.
 */
package com.alvabex

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * The save callback receives the lane (true for quarantine), the text and whether the text came
 * from a valid final result.
 */
internal class SpeakerSerialTextQueue(
    private val active: () -> Boolean,
    private val save: (Boolean, String, Boolean) -> Unit,
    private val issue: (String) -> Unit,
    private val pressure: () -> Unit,
    private val finished: () -> Unit,
    private val observed: (Boolean, JSONObject, Boolean) -> Unit =
        SerialTextQueueCall() as (Boolean, JSONObject, Boolean) -> Unit,
    private val recognize: (ShortArray, () -> Boolean, Boolean, Long) -> JSONObject
) : AutoCloseable {
    private val queue = LinkedBlockingQueue<Input>()
    private val closed = AtomicBoolean(false)
    /**
     * Counter fields are changed only while holding this object's monitor, whether by offer, by
     * close or by the worker's synchronized blocks.
     */
    private var pendingSamples = 0L
    private var maxPending = 0L
    private var received = 0L
    private var skipped = 0L
    private var completed = 0L
    private var attempts = 0L
    private var attemptErrors = 0L
    private var failed = 0L
    private var cancelled = 0L
    private var keepFinals = 0L
    private var otherFinals = 0L
    private var partials = 0L
    /**
     * Set once and never cleared, so pressure fires at most once per instance.
     */
    private var pressureSent = false
    private var busy = false
    /**
     * Volatile because finishInput writes it without the lock while the worker reads it.
     */
    @Volatile
    private var ending = false
    @Volatile
    private var done = false
    /**
     * Declared after the other fields, so they are initialized before the thread starts; as a
     * daemon thread it does not keep the JVM alive.
     */
    private val worker = Thread(CleanupTask(this, 4), "SpeakerSerialText").apply {
        isDaemon = true
        start()
    }

    data class Input(
        val keep: ByteArray,
        val other: ByteArray,
        val keepSpeech: Boolean,
        val otherSpeech: Boolean
    ) {
        /**
         * Counts only the keep lane; offer requires both lanes to be the same length.
         */
        val samples: Int get() = keep.size / 2
        fun wipe() { keep.fill(0); other.fill(0) }
    }

    @Synchronized
    fun offer(d: SpeakerPcmFilter.Delivery) {
        // Inputs are refused after finishInput or close.
        if (ending || closed.get() || !active()) throw IllegalStateException("Check failed.")
        // Each delivery is at most 643200 bytes, which is 321600 samples.
        require(d.pcm.size == d.quarantinePcm.size && d.pcm.size % 2 == 0 &&
            d.pcm.size <= 643200)
        received += (d.pcm.size / 2).toLong()
        val voiced = d.voicedSamples > 0
        // A lane with a zero voiced count is still queued if any of its bytes is nonzero.
        val quarantine = d.quarantineVoicedSamples > 0 || d.quarantinePcm.any { it.toInt() != 0 }
        if (!voiced && !quarantine) {
            skipped += (d.pcm.size / 2).toLong()
            return
        }
        // The check comes before enqueueing, so a rejected delivery leaves the counters it would
        // change untouched. For example, 1918000 pending plus 3200 samples fails.
        check(pendingSamples + d.pcm.size / 2 <= 1920000L) {
            "serial_text_capture_did_not_pause"
        }
        // The copies let the caller reuse its arrays; only these copies are wiped later.
        val item = Input(d.pcm.copyOf(), d.quarantinePcm.copyOf(), voiced, quarantine)
        pendingSamples += item.samples
        maxPending = maxOf(maxPending, pendingSamples)
        queue.add(item)
        // For example, 478000 pending plus a 3200-sample delivery gives 481200, which is over
        // 480000, so pressure fires.
        if (!pressureSent && pendingSamples > 480000L) {
            pressureSent = true
            pressure()
        }
    }

    fun finishInput() {
        ending = true
    }

    private fun run() {
        try {
            while (!closed.get()) {
                // The 100 ms timeout lets the loop notice closed. An empty poll returns only once
                // ending is set, and returning runs the finally that sets done and calls finished.
                val item = queue.poll(100, TimeUnit.MILLISECONDS) ?: if (ending) return else continue
                synchronized(this) { busy = true }
                try {
                    if (item.keepSpeech) runLane(item.keep, false)
                    if (item.otherSpeech) runLane(item.other, true)
                    // runLane catches its own exceptions, so an input whose lane failed is still
                    // counted as completed.
                    synchronized(this) { completed += 1L }
                } finally {
                    // This runs even on error, keeping pendingSamples in step with the queue.
                    // close subtracts only items still queued, so no item is counted twice.
                    synchronized(this) { pendingSamples -= item.samples; busy = false }
                    item.wipe()
                }
            }
        } finally {
            done = true
            finished()
        }
    }

    private fun runLane(bytes: ByteArray, other: Boolean) {
        try {
            var offset = 0
            while (offset < bytes.size) {
                if (!active() || closed.get()) throw IllegalStateException("Check failed.")
                // Chunks are 256000 bytes, or 128000 samples; the last chunk may be shorter.
                val end = minOf(bytes.size, offset + 256000)
                // Little-endian 16-bit samples.
                val pcm = ShortArray((end - offset) / 2) { index ->
                    val i = offset + index * 2
                    ((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)).toShort()
                }
                try {
                    // The first attempt passes grace 1000; the single retry passes 0.
                    var result = recognizeOne(pcm, true, 1000L)
                    synchronized(this) {
                        attempts += 1L
                        attemptErrors += result.getJSONArray("errors").length()
                    }
                    observed(other, result, false)
                    if (!valid(result)) {
                        if (!active() || closed.get()) throw IllegalStateException("Check failed.")
                        result = recognizeOne(pcm, true, 0L)
                        synchronized(this) {
                            attempts += 1L
                            attemptErrors += result.getJSONArray("errors").length()
                        }
                        observed(other, result, true)
                    }
                    if (!active() || closed.get()) throw IllegalStateException("Check failed.")
                    // Only a valid result saves its final texts with the final flag set to true.
                    if (valid(result)) {
                        val texts = result.getJSONArray("finalTexts")
                        repeat(texts.length()) { save(other, texts.getString(it), true)
                            synchronized(this) { if (other) otherFinals += 1L else keepFinals += 1L }
                        }
                    } else {
                        // An invalid result still saves its final texts and any non-blank
                        // pendingPartial, flagged as not final, before issuing the lane's failure
                        // code.
                        synchronized(this) { failed += 1L }
                        val texts = result.getJSONArray("finalTexts")
                        repeat(texts.length()) { save(other, texts.getString(it), false)
                            synchronized(this) { partials += 1L }
                        }
                        val pending = result.optString("pendingPartial")
                        if (!pending.isBlank()) {
                            save(other, pending, false)
                            synchronized(this) { partials += 1L }
                        }
                        issue(if (other) "serial_quarantine_text_failed" else "serial_keep_text_failed")
                    }
                } finally { java.util.Arrays.fill(pcm, 0.toShort()) }
                offset = end
            }
        } catch (e: Exception) {
            if (!closed.get() && active()) {
                synchronized(this) { failed += 1L }
                issue("serial_text_runtime_or_storage_failed")
            }
        }
    }

    private fun recognizeOne(pcm: ShortArray, paced: Boolean, grace: Long): JSONObject {
        // The 100 ms tries let a waiting caller give up once the queue becomes inactive or closed.
        while (true) {
            if (engineLease.tryAcquire(
                    100L, TimeUnit.MILLISECONDS)) break
            if (!active() || closed.get()) throw IllegalStateException("Check failed.")
        }
        return try {
            if (!active() || closed.get()) throw IllegalStateException("Check failed.")
            recognize(pcm, { isQueueActive(this) }, paced, grace)
        } finally {
            engineLease.release()
        }
    }

    /**
     * All five conditions must hold. For example, status final_text with timedOut true is invalid.
     * A missing errors array throws a JSONException, which runLane catches.
     */
    private fun valid(t: JSONObject) =
        t.optString("status") == "final_text" && t.optBoolean("inputComplete") &&
            t.optBoolean("completedResponse") && !t.optBoolean("timedOut") &&
            t.getJSONArray("errors").length() == 0

    @Synchronized
    override fun close() {
        // compareAndSet makes repeated calls return at once.
        if (!closed.compareAndSet(false, true)) return
        ending = true
        // The running item is counted as cancelled, but the worker is not interrupted. It stops at
        // its next active or closed check.
        if (busy) cancelled += 1L
        while (true) {
            val item = queue.poll() ?: break
            cancelled += 1L
            pendingSamples -= item.samples
            item.wipe()
        }
    }

    fun isFinished() = done

    /**
     * Returns an ordered snapshot taken under the monitor.
     */
    @Synchronized
    fun stats() = linkedMapOf(
        "serialReceivedSamples" to received,
        "serialUnvoicedSamples" to skipped,
        "serialCompletedInputs" to completed,
        "serialPendingSamples" to pendingSamples,
        "serialMaxPendingSamples" to maxPending,
        "serialAttempts" to attempts,
        "serialAttemptErrors" to attemptErrors,
        "serialFailedInputs" to failed,
        "serialCancelledInputs" to cancelled,
        "serialKeepFinalTexts" to keepFinals,
        "serialQuarantineFinalTexts" to otherFinals,
        "serialPartialTexts" to partials,
        "serialFinished" to if (done) 1L else 0L
    )

    companion object {
        // A fair single permit shared by every instance, so only one recognize call runs at a time
        // across all queues.
        private val engineLease = Semaphore(1, true)

        @JvmStatic
        fun processQueue(queue: SpeakerSerialTextQueue) = queue.run()

        // Passed to recognize as the predicate it can poll to decide whether to continue.
        @JvmStatic
        fun isQueueActive(queue: SpeakerSerialTextQueue) = queue.active() && !queue.closed.get()

        /** The default observer: responses are not observed. */
        @JvmStatic
        fun handleResponse(other: Boolean, response: JSONObject, late: Boolean): Any = Unit
    }
}
