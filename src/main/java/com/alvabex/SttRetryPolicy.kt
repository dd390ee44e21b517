/*
 * The first two failures retry after 300 ms. The third calls backoff, which resets the count and
 * returns 30 s, then 60 s, doubling up to 300 s.
 */
package com.alvabex

class SttRetryPolicy(
    private val baseMs: Long = 30_000L,
    private val maxMs: Long = 300_000L,
    private val immediateLimit: Int = 2
) {
    private var failures = 0
    private var nextBackoff = baseMs

    fun failed(): Long {
        failures++
        if (failures <= immediateLimit) return 300L
        return backoff()
    }

    fun succeeded() {
        failures = 0
        nextBackoff = baseMs
    }

    fun backoff(): Long {
        failures = 0
        val delay = nextBackoff
        nextBackoff = (nextBackoff * 2).coerceAtMost(maxMs)
        return delay
    }
}
