/*
 * Lets a text callback end a transcription pass: the string it receives becomes the end reason
 * passed to VoiceNightBatch.transcribeEnd, together with the shared reason, recognizer and
 * latches.
 */
package com.alvabex

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

internal class TranscribeEndCallback(
    private val reason: AtomicReference<String>,
    private val recognizer: Ref.ObjectRef<*>,
    private val ready: CountDownLatch,
    private val done: CountDownLatch,
) : (String) -> Unit {
    override fun invoke(text: String) {
        VoiceNightBatch.transcribeEnd(reason, recognizer, ready, done, text)
    }
}
