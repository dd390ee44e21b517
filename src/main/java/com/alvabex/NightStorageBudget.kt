/*
 * Sizes a night run as the reserve plus twice each sample, then compares that total with the free
 * bytes.
 */
package com.alvabex

object NightStorageBudget {
    fun required(samples: Iterable<Long>, reserveBytes: Long): Long {
        require(reserveBytes >= 0)
        var total = reserveBytes
        for (sample in samples) {
            require(sample >= 0)
            // This check runs before doubling, so total + sample * 2 cannot overflow; a sample
            // that would overflow makes the result Long.MAX_VALUE.
            if (sample > (Long.MAX_VALUE - total) / 2) return Long.MAX_VALUE
            total += sample * 2
        }
        return total
    }

    fun hasRoom(freeBytes: Long, requiredBytes: Long): Boolean = freeBytes >= requiredBytes
}
