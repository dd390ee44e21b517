package com.alvabex

/**
 * Keeps an absolute PCM position while clients attach and detach.
 * A request may move to the oldest retained edge, but the returned delivery states the actual edge.
 */
class SttPcmHandoff(
    private val capacitySamples: Int,
    private val preRollSamples: Int
) {
    /**
     * Positions count samples of two bytes each, so end = start + bytes / 2.
     */
    data class Chunk(val start: Long, val pcm: ByteArray) {
        val end get() = start + pcm.size / 2
    }

    data class Delivery(
        val requestedStart: Long,
        val actualStart: Long,
        val end: Long
    ) {
        val missingSamples get() = (actualStart - requestedStart).coerceAtLeast(0L)
    }

    init {
        require(capacitySamples > 0)
        require(preRollSamples in 0..capacitySamples)
    }

    private val chunks = ArrayDeque<Chunk>()
    private var end = 0L
    private var sink: ((ByteArray) -> Unit)? = null

    @Synchronized
    fun append(pcm: ByteArray) {
        // Odd byte counts are rejected so that byte and sample positions stay aligned.
        require(pcm.size % 2 == 0)
        if (pcm.isEmpty()) return
        chunks.addLast(Chunk(end, pcm))
        end += pcm.size / 2
        val oldest = kotlin.math.max(0L, end - capacitySamples)
        // Chunks are in order, so only the head needs checking.
        while (!chunks.isEmpty() && chunks.first().end <= oldest) chunks.removeFirst()
        sink?.invoke(pcm)
    }

    /**
     * A requested edge older than the available memory is clamped to the oldest retained edge;
     * the delivery contains the true start.
     */
    @Synchronized
    fun attach(requestedStart: Long, target: (ByteArray) -> Unit): Delivery {
        require(requestedStart in 0..end)
        // With capacity 100, end 250 and the head at 140, the oldest edge is 150. An empty buffer
        // gives end.
        val oldest = maxOf(end - capacitySamples, chunks.firstOrNull()?.start ?: end)
        val actualStart = maxOf(requestedStart, oldest)
        val replay = ByteArray(((end - actualStart) * 2).toInt())
        var copied = 0
        for (chunk in chunks) {
            if (chunk.end <= actualStart) continue
            // Only the first overlapping chunk has a non-zero offset.
            val offset = ((actualStart - chunk.start).coerceAtLeast(0) * 2).toInt()
            chunk.pcm.copyInto(replay, copied, offset, chunk.pcm.size)
            copied += chunk.pcm.size - offset
        }
        check(copied == replay.size)
        // Everything runs under the lock, so replay and then live data arrive with no gap or
        // duplicate. If target throws, no sink stays attached.
        this.sink = null
        if (replay.isNotEmpty()) target(replay)
        this.sink = target
        return Delivery(requestedStart, actualStart, end)
    }

    @Synchronized
    fun detach() {
        sink = null
    }

    @Synchronized
    fun clear() {
        sink = null
        chunks.clear()
        // Positions restart at 0, so earlier Delivery values no longer match this buffer.
        end = 0L
    }

    @Synchronized
    fun requestStart(preload: Boolean): Long =
        (end - if (preload) preRollSamples else 0).coerceAtLeast(0L)
}
