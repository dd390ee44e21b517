package com.alvabex

/**
 * Detects both hard read errors and sources that keep returning
 * zero-length reads.
 */
internal class AudioReadFailurePolicy(private val consecutiveZeroLimit: Int) {
    private var consecutiveZeroReads = 0

    init {
        require(consecutiveZeroLimit > 0)
    }

    /** Returns true when the recorder should be recovered. */
    fun shouldRecover(readResult: Int): Boolean = when {
        readResult > 0 -> {
            consecutiveZeroReads = 0
            false
        }
        // A negative read triggers recovery at once and leaves the zero counter unchanged.
        readResult < 0 -> true
        else -> {
            // With a limit of 3, the third zero read in a row returns true, and so does each
            // further zero read until a positive read resets the count.
            ++consecutiveZeroReads >= consecutiveZeroLimit
        }
    }
}
