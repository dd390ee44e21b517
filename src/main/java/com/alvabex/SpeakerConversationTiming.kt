/*
 * Accumulates per-stage elapsed time and call counts around wrapped operations, reported as
 * milliseconds on the assumption that the clock returns nanoseconds.
 */
package com.alvabex

class SpeakerConversationTiming(
  private val now: () -> Long = System::nanoTime
) {
  private val nanos = linkedMapOf<String, Long>()
  private val calls = linkedMapOf<String, Int>()

  fun attempts(): Map<String, Int> = calls.toMap()

  fun <T> measure(stage: String, operation: () -> T): T {
    val start = now()
    try {
      return operation()
    } finally {
      val elapsed = now() - start
      nanos[stage] = (nanos[stage] ?: 0L) + elapsed.coerceAtLeast(0)
      calls[stage] = (calls[stage] ?: 0) + 1
    }
  }

  fun milliseconds(): Map<String, Double> =
    nanos.mapValues { it.value / 1_000_000.0 }
}
