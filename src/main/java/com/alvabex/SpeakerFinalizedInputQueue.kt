/*
 * Buffers up to maximumPending finalized audio turns as 16-bit PCM snapshots tagged with the
 * capture epoch and a generation counter. A new epoch discards and zero-fills everything pending.
 * offer rejects turns that start before the end of the last offered turn. take hands a snapshot to
 * the caller, who must close it and can call isCurrent to learn whether an epoch change or close
 * has made it stale. Every public method synchronizes on the queue instance.
 */
package com.alvabex

/**
 * 只容納有界個 finalized local turn 的佇列；取出的 Snapshot 由呼叫端關閉。
 */
class SpeakerFinalizedInputQueue(private val maximumPending: Int = 2) {
    init {
        require(maximumPending > 0)
    }

    data class Snapshot(
        val epoch: Long,
        val generation: Long,
        val start: Long,
        val end: Long,
        val endedAtWall: Long,
        val pcm: ShortArray,
    ) : AutoCloseable {
        override fun close() {
            pcm.fill(0)
        }
    }

    enum class Offer { ACCEPTED, DUPLICATE_OR_OVERLAP, FULL, CLOSED }

    private val pending = ArrayDeque<Snapshot>()
    private var epoch = -1L
    private var generation = 0L
    private var lastOfferedEnd = -1L
    private var closed = false
    private var duplicates = 0L
    private var full = 0L

    @Synchronized
    fun observeEpoch(value: Long) {
        if (closed || value == epoch) return
        pending.forEach(Snapshot::close)
        pending.clear()
        epoch = value
        // Incrementing generation makes every snapshot already taken fail isCurrent, even if the
        // epoch value later repeats.
        generation++
        lastOfferedEnd = -1L
    }

    @Synchronized
    fun offer(captureEpoch: Long, start: Long, input: FloatArray, wallEnd: Long): Offer {
        require(start >= 0L && input.size in 1..128_000)
        if (closed) return Offer.CLOSED
        observeEpoch(captureEpoch)
        if (start < lastOfferedEnd) {
            duplicates++
            return Offer.DUPLICATE_OR_OVERLAP
        }
        // addExact throws ArithmeticException instead of wrapping if start plus length overflows.
        val end = Math.addExact(start, input.size.toLong())
        // This is recorded even when the turn is then refused as FULL, so a dropped turn cannot be
        // offered again within the same epoch.
        lastOfferedEnd = end
        if (pending.size >= maximumPending) {
            full++
            return Offer.FULL
        }
        pending.addLast(Snapshot(epoch, generation, start, end, wallEnd, ShortArray(input.size) { index ->
            val scaled = input[index] * 32768f
            // Each sample must scale to an exact integer in short range; 0.5f gives 16384, while
            // 1.0f gives 32768 and makes require throw.
            require(scaled.isFinite() && scaled in Short.MIN_VALUE.toFloat()..Short.MAX_VALUE.toFloat() && scaled == kotlin.math.floor(scaled))
            scaled.toInt().toShort()
        }))
        return Offer.ACCEPTED
    }

    @Synchronized
    fun take(): Snapshot? = if (closed || pending.isEmpty()) null else pending.removeFirst()

    @Synchronized
    fun due(): Boolean = !closed && pending.isNotEmpty()

    /**
     * A snapshot is current only while the queue is open and neither the epoch nor the generation
     * has changed since it was queued.
     */
    @Synchronized
    fun isCurrent(s: Snapshot): Boolean =
        !closed && s.epoch == epoch && s.generation == generation

    @Synchronized
    fun close() {
        closed = true
        pending.forEach(Snapshot::close)
        pending.clear()
    }

    @Synchronized
    fun stats(): Map<String, Long> = mapOf(
        "pendingInputs" to pending.size.toLong(),
        "duplicateOrOverlappingInputs" to duplicates,
        "queueFullInputs" to full,
    )
}
