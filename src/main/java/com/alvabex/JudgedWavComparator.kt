/*
 * Orders items, cast to File, by last-modified time, oldest first.
 */
package com.alvabex

private class JudgedWavComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as java.io.File).lastModified(), (b as java.io.File).lastModified())
    }
}
