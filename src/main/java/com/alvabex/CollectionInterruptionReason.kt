package com.alvabex

object CollectionInterruptionReason {
    /**
     * The user-requested exit must match the pid and fall between lastAliveAt and now.
     */
    fun isUserClosed(
        servicePid: Int,
        lastAliveAt: Long,
        exitPid: Int,
        exitAt: Long,
        userRequested: Boolean,
        now: Long,
    ): Boolean = userRequested &&
        servicePid > 0 &&
        servicePid == exitPid &&
        lastAliveAt > 0L &&
        exitAt >= lastAliveAt &&
        exitAt <= now
}
