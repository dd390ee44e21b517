/*
 * Splits a contiguous stream of timestamped sample frames into chunks, copying each frame into one
 * fixed buffer and returning finished Input records from append and finish. A chunk ends when the
 * buffer fills, when unvoiced samples after speech reach the silence threshold, when voiced audio
 * follows an unvoiced-only prefix, when the caller signals a boundary, or at finish. Boundaries,
 * silence and speech start advance the continuity id and reset the part counter, while a capacity
 * split keeps both. Frames must arrive in exact sample order, and finish or close ends all further
 * use.
 */
package com.alvabex

class SpeakerOwnerChunker(
    val maximumSamples: Int = 128000,
    private val silenceSamples: Int = 8000,
    private val maximumFrameSamples: Int = 1600,
    origin: Long = 0,
) : AutoCloseable {
    enum class End { CAPACITY, SILENCE, SPEECH_START, SPEAKER_CHANGE, OVERLAP_CHANGE, STOP }

    enum class Boundary { NONE, SPEAKER_CHANGE, OVERLAP_CHANGE }

    data class Input(
        val id: Long,
        val continuityId: Long,
        val part: Int,
        val start: Long,
        val pcm: ShortArray,
        val voicedHintSamples: Int,
        val reason: End,
    ) : AutoCloseable {
        init {
            require(id > 0 && continuityId > 0 && part >= 0 && start >= 0 && pcm.isNotEmpty())
            require(voicedHintSamples in 0..pcm.size)
            // Throws ArithmeticException if the end position would overflow Long, so the end
            // getter cannot overflow.
            Math.addExact(start, pcm.size.toLong())
        }

        val end: Long get() = start + pcm.size

        override fun close() = pcm.fill(0)
    }

    private val buffer = ShortArray(maximumSamples)
    private var inputId = 0L
    private var continuity = 1L
    private var part = 0
    /**
     * Samples 0 until size of the buffer are pending, voiced counts voiced samples among them and
     * quiet counts unvoiced samples since the last voiced frame.
     */
    private var size = 0
    private var voiced = 0
    private var quiet = 0
    /**
     * Absolute position the next frame must start at; the pending chunk therefore starts at next -
     * size.
     */
    private var next = origin
    private var closed = false

    init {
        require(origin >= 0 && 1600 <= maximumSamples && maximumSamples <= 240000)
        require(silenceSamples in 1..maximumSamples && maximumFrameSamples in 1..1600)
    }

    // Turns the buffered samples into an Input and clears the buffer; null when nothing is buffered.
    private fun emit(reason: End): Input? {
        if (size == 0) return null
        val input = Input(
            id = ++inputId,
            continuityId = continuity,
            part = part++,
            start = next - size,
            pcm = buffer.copyOf(size),
            voicedHintSamples = voiced,
            reason = reason,
        )
        buffer.fill(0, 0, size)
        size = 0
        voiced = 0
        quiet = 0
        return input
    }

    private fun newContinuity() {
        continuity++
        part = 0
    }

    fun append(start: Long, pcm: ShortArray, voiced: Boolean, boundary: Boundary = Boundary.NONE): List<Input> {
        check(!closed)
        require(start == next && pcm.size in 1..maximumFrameSamples)
        // The overflow check runs before any state changes, so a failing frame leaves the chunker
        // untouched.
        Math.addExact(next, pcm.size.toLong())
        val result = mutableListOf<Input>()

        when (boundary) {
            Boundary.SPEAKER_CHANGE -> {
                emit(End.SPEAKER_CHANGE)?.let { result += it }
                newContinuity()
            }

            Boundary.OVERLAP_CHANGE -> {
                emit(End.OVERLAP_CHANGE)?.let { result += it }
                newContinuity()
            }

            // With 800 unvoiced samples buffered, a voiced frame first emits those 800 as a
            // SPEECH_START chunk.
            Boundary.NONE -> if (voiced && size > 0 && this.voiced == 0) {
                emit(End.SPEECH_START)?.let { result += it }
                newContinuity()
            }
        }

        var read = 0
        while (read < pcm.size) {
            // Unvoiced samples after speech are taken only up to the silence threshold.
            val limit = minOf(pcm.size - read, maximumSamples - size, if (voiced || this.voiced == 0) Int.MAX_VALUE else silenceSamples - quiet)
            pcm.copyInto(buffer, size, read, read + limit)
            size += limit
            next += limit
            if (voiced) {
                this.voiced += limit
                quiet = 0
            } else {
                quiet += limit
            }
            read += limit
            // Silence only counts after speech; an all-unvoiced chunk grows until capacity.
            val isSilence = this.voiced > 0 && quiet >= silenceSamples
            if (isSilence || size == maximumSamples) {
                emit(if (isSilence) End.SILENCE else End.CAPACITY)?.let { result += it }
                if (isSilence) newContinuity()
            }
        }
        return result
    }

    fun finish(): List<Input> {
        check(!closed)
        val tail = emit(End.STOP)
        val result = if (tail != null) listOf(tail) else emptyList()
        closed = true
        buffer.fill(0)
        return result
    }

    /**
     * Unlike finish, buffered samples are discarded without being emitted.
     */
    override fun close() {
        closed = true
        buffer.fill(0)
        size = 0
        voiced = 0
        quiet = 0
    }
}
