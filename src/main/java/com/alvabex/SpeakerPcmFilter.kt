/*
 * Holds 16-bit PCM chunks in sample order and passes them to the output callback only once they
 * are committed and no reserved range before them still awaits masking. Callers append contiguous
 * chunks, commit what has arrived, reserve a start for an id, finish it with an end, then resolve
 * it with excluded ranges that are moved into a parallel quarantine buffer and zeroed in the main
 * PCM. Commit, resolve and keepRemaining then drain audio up to the earliest pending start,
 * splitting a chunk at that point. If committed audio runs more than capacity samples ahead of
 * delivery, commit drops all pending ids and counts them as bypassed.
 */
package com.alvabex

internal class SpeakerPcmFilter(
    firstSample: Long,
    private val capacity: Int = 320_000,
    private val output: (Delivery) -> Unit
) : AutoCloseable {
    data class Chunk(
        val start: Long,
        val pcm: ByteArray,
        val voiced: Boolean,
        val quarantine: ByteArray = ByteArray(pcm.size)
    ) {
        /**
         * Two bytes per sample, so start 100 with 640 bytes gives end 420.
         */
        val end: Long get() = start + pcm.size / 2
    }

    /**
     * end stays null until finish sets it; resolve requires it to be set.
     */
    data class Pending(val start: Long, var end: Long? = null)

    /**
     * voicedSamples counts nonzero samples from chunks flagged voiced; the quarantine fields
     * describe the excluded audio over the same range.
     */
    internal data class Delivery(
        val start: Long,
        val end: Long,
        val pcm: ByteArray,
        val voicedSamples: Long,
        val quarantinePcm: ByteArray = ByteArray(pcm.size),
        val quarantineVoicedSamples: Long = 0
    )

    private val chunks = ArrayDeque<Chunk>()
    /**
     * Keyed by id; drain uses the smallest start among the entries, not the first one inserted.
     */
    private val pending = linkedMapOf<Long, Pending>()
    /**
     * Positions keep received >= committed >= delivered: append moves received, commit and
     * keepRemaining move committed, and drain moves delivered.
     */
    private val originStart = firstSample
    private var received = firstSample
    private var committed = firstSample
    private var delivered = firstSample
    private var bypassed = 0L
    private var closed = false

    init {
        require(firstSample >= 0 && capacity >= 128_000)
    }

    @Synchronized
    fun append(start: Long, pcm: ByteArray, voiced: Boolean) {
        if (closed) return
        // Each chunk must follow the last one exactly and hold 1 to 1,600 whole samples.
        require(start == received && pcm.size % 2 == 0 && pcm.size in 2..3_200)
        // The copy lets masking and zeroing work without touching the caller's array.
        chunks.addLast(Chunk(start, pcm.copyOf(), voiced))
        received += pcm.size / 2
    }

    @Synchronized
    fun commit() {
        if (closed) return
        committed = received
        // With capacity 320,000, more than 320,000 undelivered committed samples abandons every
        // reservation so drain can release the backlog.
        if (committed - delivered > capacity) {
            bypassed += pending.size.toLong()
            pending.clear()
        }
        drain()
    }

    @Synchronized
    fun isPending(id: Long) = !closed && id in pending

    @Synchronized
    fun stats(): Map<String, Long> = mapOf(
        "receivedSamples" to received - originStart,
        "deliveredSamples" to delivered - originStart,
        "bufferedSamples" to received - delivered,
        "pendingInputs" to pending.size.toLong(),
        "bypassedInputs" to bypassed
    )

    @Synchronized
    fun reserve(id: Long, start: Long) {
        if (closed) return
        // A reservation cannot begin before audio that is already committed or delivered, so that
        // audio is still held when resolve masks it.
        require(id !in pending && start <= received && start >= committed && start >= delivered)
        pending[id] = Pending(start)
    }

    @Synchronized
    fun finish(id: Long, end: Long) {
        if (closed) return
        val item = pending[id] ?: return
        // Unknown ids are ignored; end must lie after the start and within appended audio, and a
        // second finish for the same id fails.
        require(item.end == null && end > item.start && end <= received)
        item.end = end
    }

    // Moves the excluded ranges (relative to the pending start) into the quarantine buffers
    // and silences them in the regular PCM.
    fun resolve(id: Long, excluded: List<SpeakerTranscriptMaskPolicy.Range>): Boolean {
        synchronized(this) {
            if (closed) return false
            val item = pending[id] ?: return false
            val end = requireNotNull(item.end)
            // Ranges are sample offsets from the pending start; each must be non-empty, start at
            // zero or later, and end by the finished end.
            require(excluded.all {
                it.start in 0..<it.end && item.start + it.end <= end
            })
            for (range in excluded) {
                for (chunk in chunks) {
                    val overlapStart = maxOf(chunk.start, item.start + range.start)
                    val overlapEnd = minOf(chunk.end, item.start + range.end)
                    if (overlapStart >= overlapEnd) continue
                    // Overlap is clamped to each chunk and turned into byte offsets, so one range
                    // can span several chunks.
                    val start = ((overlapStart - chunk.start) * 2).toInt()
                    val finish = ((overlapEnd - chunk.start) * 2).toInt()
                    chunk.pcm.copyInto(chunk.quarantine, start, start, finish)
                    chunk.pcm.fill(0, start, finish)
                }
            }
            // Dropping the id can raise the earliest pending start, which lets drain release more
            // audio.
            pending.remove(id)
            drain()
            return true
        }
    }

    @Synchronized
    fun keepRemaining() {
        if (closed) return
        // Abandons all masking still pending and releases everything received.
        bypassed += pending.size.toLong()
        pending.clear()
        committed = received
        drain()
    }

    @Synchronized
    override fun close() {
        // Buffers are zeroed before being discarded; every later call returns early, and resolve
        // returns false.
        closed = true
        pending.clear()
        chunks.forEach {
            it.pcm.fill(0)
            it.quarantine.fill(0)
        }
        chunks.clear()
    }

    // Delivers everything committed up to the earliest still-pending start.
    private fun drain() {
        // Example: committed 5,000 with pending starts 3,000 and 4,000 gives a limit of 3,000.
        val limit = minOf(committed, pending.values.minOfOrNull { it.start } ?: committed)
        if (limit <= delivered) return
        val byteCount = (limit - delivered).times(2).toInt()
        val data = ByteArray(byteCount)
        val quarantine = ByteArray(byteCount)
        var write = 0
        var voiced = 0L
        var quarantineVoiced = 0L
        while (chunks.isNotEmpty() && chunks.first().start < limit) {
            val chunk = chunks.removeFirst()
            val take = (minOf(chunk.end, limit) - chunk.start).toInt()
            val byteTake = take * 2
            chunk.pcm.copyInto(data, write, 0, byteTake)
            chunk.quarantine.copyInto(quarantine, write, 0, byteTake)
            if (chunk.voiced) {
                // A sample counts only if its chunk is flagged voiced and either byte is nonzero,
                // so masked samples are counted in quarantineVoiced instead.
                voiced += (0 until take).count {
                    chunk.pcm[it * 2] != 0.toByte() || chunk.pcm[it * 2 + 1] != 0.toByte()
                }
            }
            if (chunk.voiced) {
                quarantineVoiced += (0 until take).count {
                    chunk.quarantine[it * 2] != 0.toByte() || chunk.quarantine[it * 2 + 1] != 0.toByte()
                }
            }
            write += byteTake
            // A chunk that crosses the limit is split, and its tail returns to the front starting
            // at the limit.
            if (chunk.end > limit) chunks.addFirst(
                Chunk(limit, chunk.pcm.copyOfRange(byteTake, chunk.pcm.size), chunk.voiced,
                    chunk.quarantine.copyOfRange(byteTake, chunk.quarantine.size))
            )
            chunk.pcm.fill(0)
            chunk.quarantine.fill(0)
        }
        // Chunks run contiguously from delivered, so the copied bytes must fill the buffer
        // exactly.
        check(write == byteCount)
        val start = delivered
        delivered = limit
        output(Delivery(start, limit, data, voiced, quarantine, quarantineVoiced))
    }

}
