package com.alvabex

/**
 * Sorts oldest first by lastModified; any non-File element throws ClassCastException.
 */
private class JudgedWavComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val af = a as java.io.File
        val bf = b as java.io.File
        return compareValues(af.lastModified(), bf.lastModified())
    }
}
