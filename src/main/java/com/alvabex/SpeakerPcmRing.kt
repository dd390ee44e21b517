/*
 * Keeps the most recent capacity samples of a 16-bit stream in a circular ShortArray indexed by
 * absolute sample position, starting from first. Writes must be contiguous; reads copy any span
 * still held, and clear zeroes the data and blocks further writes.
 */
package com.alvabex

internal class SpeakerPcmRing(private val capacity: Int, private val first: Long) {
    private val data = ShortArray(capacity)
    private var end = first
    private var closed = false

    init {
        require(capacity > 0 && first >= 0)
    }

    @Synchronized
    fun write(start: Long, pcm: ByteArray) {
        if (closed) return
        require(start == end && pcm.size % 2 == 0)
        // Little-endian 16-bit samples.
        repeat(pcm.size / 2) {
            val low = pcm[it * 2].toInt() and 0xff
            // The slot is the position minus first, modulo capacity; with capacity 100 and first
            // 0, sample 250 lands in slot 50 and overwrites sample 150.
            data[((end - first + it) % capacity).toInt()] =
                (pcm[it * 2 + 1].toInt() shl 8 or low).toShort()
        }
        end += pcm.size / 2
    }

    @Synchronized
    fun newest() = end

    /**
     * Samples before this point have been overwritten.
     */
    @Synchronized
    fun oldest() = maxOf(first, end - capacity)

    fun copy(from: Long, to: Long): ShortArray? = synchronized(this) {
        // Returns null unless the whole span is still held.
        if (to <= from || from < oldest() || to > end) return null
        read(from, to)
    }

    fun copyTail(from: Long, to: Long, min: Int): Pair<Long, ShortArray>? =
        synchronized(this) {
            // Clamps the start to the oldest sample held and returns null if fewer than min
            // samples, and at least one, remain; otherwise returns the actual start with the data.
            val readStart = maxOf(from, oldest())
            if (to > end || to - readStart < maxOf(1, min)) return null
            Pair(first = readStart, second = read(readStart, to))
        }

    @Synchronized
    fun clear() {
        closed = true
        data.fill(0)
    }

    private fun read(start: Long, finish: Long) =
        ShortArray((finish - start).toInt()) {
            data[((start - first + it) % capacity).toInt()]
        }
}
