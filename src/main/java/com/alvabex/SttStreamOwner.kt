package com.alvabex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one STT job at a time. A replacement waits up to [retireTimeoutMs] for the previous job to finish;
 * if it does not, [replace] reports the block through its onBlocked callback instead of starting.
 */
internal class SttStreamOwner(
    private val scope: CoroutineScope,
    private val retireTimeoutMs: Long = 1500,
) {
    private var active: Job? = null
    private var transition: Job? = null
    private var generation = 0L

    fun cancel() {
        // Bumping the generation makes a transition that is already past its join stop at the
        // ticket check, even when cancelling it comes too late.
        ++generation
        transition?.cancel()
        transition = null
        active?.cancel()
    }

    fun replace(onBlocked: () -> Unit, block: suspend () -> Unit) {
        cancel()
        val ticket = generation
        val old = active
        transition = scope.launch(start = CoroutineStart.LAZY) {
            // True when there was no previous job or it completed within retireTimeoutMs. A
            // timeout leaves it false and the block never starts.
            val clear = old == null || withTimeoutOrNull(retireTimeoutMs) { old.join(); true } == true
            currentCoroutineContext().ensureActive()
            // A newer replace or cancel after this launch makes the ticket stale, so this
            // transition does nothing.
            if (ticket != generation) return@launch
            if (!clear) {
                onBlocked()
                return@launch
            }
            active = scope.launch(start = CoroutineStart.LAZY) { block() }.also { it.start() }
        }.also { it.start() }
    }
}
