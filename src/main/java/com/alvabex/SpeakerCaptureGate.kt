package com.alvabex

import java.util.concurrent.atomic.AtomicBoolean

object SpeakerCaptureGate {
    private val occupied = AtomicBoolean(false)

    /**
     * Acquires the process-wide speaker capture lease, or returns null if it
     * is already held.
     */
    fun acquire(): AutoCloseable? {
        // The lease is built before the swap and discarded if the gate is already held.
        val lease = Lease()
        return if (occupied.compareAndSet(false, true)) lease else null
    }

    class Lease : AutoCloseable {
        private val closed = AtomicBoolean(false)
        override fun close() {
            // Only the first close releases the gate, so a repeated close cannot free a lease held
            // by another caller.
            if (closed.compareAndSet(false, true)) occupied.set(false)
        }
    }
}
