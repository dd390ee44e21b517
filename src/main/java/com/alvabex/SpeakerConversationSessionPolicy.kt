/*
 * Session rules for reviewing captured windows: why a window ended, which page of windows to show,
 * and which captures are still retained.
 */
package com.alvabex

object SpeakerConversationSessionPolicy {
  const val DURATION_MS = 10L * 60_000
  const val PAGE_SIZE = 3
  const val MAX_REVIEW_WINDOWS = 150
  const val RETENTION_MS = 24L * 60L * 60_000

  data class Issue(val counter: String, val reason: String)

  fun issue(
    stopped: Boolean,
    elapsedMs: Long,
    accountCurrent: Boolean,
    thermal: Boolean,
    sourceCurrent: Boolean,
    failure: String
  ): Issue = when {
    /**
     * First match wins, so stopping outranks an elapsed duration; the failure text is used only
     * when no other condition holds.
     */
    stopped -> Issue("cancelledWindows", "collection_stopped")
    elapsedMs >= DURATION_MS -> Issue("cancelledWindows", "duration_elapsed")
    !accountCurrent -> Issue("cancelledWindows", "account_changed")
    thermal -> Issue("cancelledWindows", "thermal_limit")
    !sourceCurrent -> Issue("skippedWindows", "input_no_longer_current")
    else -> Issue("failedWindows", failure)
  }

  fun page(total: Int, requested: Int): IntRange {
    require(total >= 0)
    if (total == 0) return IntRange.EMPTY
    // Out-of-range requests clamp: total 7 gives last page 6/3 = 2, so request 5 yields 6 until 7.
    val start = requested.coerceIn(0, (total - 1) / PAGE_SIZE) * PAGE_SIZE
    return start until minOf(total, start + PAGE_SIZE)
  }

  // Indices of captures whose age lies within the retention period.
  fun retained(capturedAt: List<Long>, now: Long): List<Int> {
    require(capturedAt.size <= MAX_REVIEW_WINDOWS)
    // Inclusive range; negative ages (timestamps after now) are excluded.
    return capturedAt.indices.filter { now - capturedAt[it] in 0..RETENTION_MS }
  }
}
