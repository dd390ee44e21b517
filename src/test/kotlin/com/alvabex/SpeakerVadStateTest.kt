package com.alvabex

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeakerVadStateTest {
    private fun SpeakerVadState.feed(frames: String) = frames.map { update(it == 'S') }.last()

    @Test
    fun aLongRunOfEitherKindDoesNotShortenTheNextChange() {
        val vad = SpeakerVadState()
        // 300 silent frames, three speech frames start speaking, and one silent frame keeps it.
        assertEquals(true, vad.feed("_".repeat(300) + "SSS"))
        assertEquals(true, vad.feed("_"))
        // 300 speech frames, ten net silent frames end it, and one speech frame doesn't restart it.
        assertEquals(false, vad.feed("S".repeat(300) + "_".repeat(11)))
        assertEquals(false, vad.feed("S"))
        assertEquals(true, vad.feed("SS"))
    }
}
