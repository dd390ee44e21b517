/*
 * Decides whether a conversation capture is kept or quarantined from its speaker turns and their
 * groups. Checks run in order: failure, missing voice evidence, overlapping turns, then
 * identities; only non-overlapping turns that all belong to OTHER speakers are quarantined.
 */
package com.alvabex

object SpeakerConversationSavePolicy {
  data class Decision(val state: String, val action: String, val reason: String, val complete: Boolean)

  fun decide(
    turns: List<SpeakerConversationProcessor.Turn>,
    groups: Map<String, SpeakerConversationPolicy.Group>,
    failed: Boolean
  ): Decision {
    /**
     * All outcomes but the all-OTHER one use this; complete stays false only for the error and
     * no-evidence results.
     */
    fun keep(state: String, reason: String, complete: Boolean = false) = Decision(state, "KEEP", reason, complete)

    if (failed) return keep("ERROR", "CONVERSATION_CHECK_FAILED_KEEP")
    if (turns.isEmpty() || turns.any { it.speaker !in groups })
      return keep("UNCERTAIN", "CONVERSATION_NO_VOICE_EVIDENCE_KEEP")

    // Split the timeline at every turn boundary and look for a segment covered by more than one turn.
    val boundaries = turns.flatMap { listOf(it.start, it.end) }.distinct().sorted()
    /**
     * Turns 0–5 and 3–8 give segment 3–5 covered twice, so they overlap; 0–5 and 5–8 only touch
     * and do not.
     */
    val overlapping = boundaries.zipWithNext().any { (start, end) ->
      turns.count { it.start < end && start < it.end } > 1
    }
    if (overlapping) return keep("MIXED", "CONVERSATION_OVERLAP_KEEP", complete = true)

    /**
     * getValue cannot throw here, because turns with unknown speakers already returned above.
     */
    val identities = turns.map { groups.getValue(it.speaker).identity }
    return when {
      identities.all { it == SpeakerConversationPolicy.Identity.OTHER } ->
        Decision("OTHER", "QUARANTINE", "CONVERSATION_ALL_OTHER", complete = true)
      identities.all { it == SpeakerConversationPolicy.Identity.SELF } ->
        keep("SELF", "CONVERSATION_SELF_KEEP", complete = true)
      else -> {
        val state = if (SpeakerConversationPolicy.Identity.OTHER in identities) {
          "MIXED"
        } else "UNCERTAIN"
        keep(state, "CONVERSATION_KEPT_VOICE_PRESENT", complete = true)
      }
    }
  }
}
