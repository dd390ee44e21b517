/*
 * Runs one of two latch-coordinated VoiceNightBatch steps as a Runnable: kind 0 signals ready and
 * any other kind signals done, with all four captured values passed unchanged.
 */
package com.alvabex

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class LatchedRunnable(
    private val reference: AtomicReference<*>,
    private val holder: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val startLatch: CountDownLatch,
    private val doneLatch: CountDownLatch,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> VoiceNightBatch.signalTranscribeReady(reference, holder, startLatch, doneLatch)
            else -> VoiceNightBatch.signalTranscribeDone(reference, holder, startLatch, doneLatch)
        }
    }
}
