package com.alvabex

class SpeakerVadState(
    private val onsetFrames: Int = 3,
    private val offsetFrames: Int = 10
) {
    var speaking = false
        private set
    private var speechFrames = 0
    private var silenceFrames = 0

    fun reset() {
        speaking = false
        speechFrames = 0
        silenceFrames = 0
    }

    fun update(speechFrame: Boolean): Boolean {
        if (speechFrame) {
            speechFrames += 1
            // The opposing counter decays by one rather than clearing, so one stray speech frame
            // costs one extra silent frame before offset.
            silenceFrames = (silenceFrames - 1).coerceAtLeast(0)
            // With defaults, three net speech frames start speaking and ten net silent frames end
            // it. Each change of state clears the opposing count, so a long silence before an onset
            // doesn't end the speech at its first silent frame.
            if (!speaking && speechFrames >= onsetFrames) {
                speaking = true
                silenceFrames = 0
            }
        } else {
            silenceFrames += 1
            speechFrames = (speechFrames - 1).coerceAtLeast(0)
            if (speaking && silenceFrames >= offsetFrames) {
                speaking = false
                speechFrames = 0
            }
        }
        return speaking
    }

    companion object {
        const val PROBABILITY_THRESHOLD = 0.25f
    }
}
