/*
 * Keeps the latest capacity samples of one continuous capture in a ring buffer and hands out
 * copies once at least cadence new samples have arrived since the last copy. An append from
 * another epoch, or one that does not continue at end, clears the buffer and bumps generation, so
 * isCurrent rejects older snapshots.
 */
package com.alvabex

import kotlin.math.min

class SpeakerConversationWindow(
    private val capacity: Int = 24 * 16_000,
    private val cadence: Int = 4 * 16_000
) {
    init {
        require(capacity > cadence && cadence > 0)
    }
    private val samples = ShortArray(capacity)
    private var position = 0
    private var retained = 0
    private var end = 0L
    private var endedAtWall = 0L
    private var lastScheduled = 0L
    private var epoch = -1L
    private var generation = 0L
    private var closed = false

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

    @Synchronized fun append(captureEpoch: Long, start: Long, pcm: ShortArray, count: Int, wallEnd: Long) {
        require(start >= 0L && count in 1..minOf(pcm.size, 1_600))
        if (closed) return
        if (epoch != captureEpoch || start != end) {
            samples.fill(0)
            generation++
            epoch = captureEpoch
            end = start
            retained = 0
            position = 0
            lastScheduled = start
        }
        repeat(count) {
            samples[position] = pcm[it]
            // position is the next write index; a full buffer wraps and overwrites its oldest
            // sample.
            position = (position + 1) % capacity
        }
        retained = min(capacity, retained + count)
        end += count
        endedAtWall = wallEnd
    }

    @Synchronized fun close() {
        closed = true
        samples.fill(0)
        retained = 0
    }

    @Synchronized fun due() = !closed && end - lastScheduled >= cadence && retained >= cadence

    /**
     * A snapshot stays current only while its end lies within capacity of the latest end.
     */
    @Synchronized fun isCurrent(snapshot: Snapshot) = !closed &&
        snapshot.epoch == epoch && snapshot.generation == generation && snapshot.end > end - capacity

    @Synchronized fun take(): Snapshot? {
        if (closed || end - lastScheduled < cadence || retained < cadence) return null
        val pcm = ShortArray(retained)
        // The oldest sample sits retained slots behind position; with capacity 10, position 3 and
        // retained 10, reading starts at index 3.
        val start = (position - retained + capacity) % capacity
        repeat(retained) { pcm[it] = samples[(start + it) % capacity] }
        // The next snapshot needs another cadence of samples past this end.
        lastScheduled = end
        return Snapshot(epoch, generation, end - retained, end, endedAtWall, pcm)
    }
}
