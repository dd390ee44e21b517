/*
 * Runs a suspend status query under a timeout on the caller's scope and hands one Outcome per
 * check to a callback. Each start cancels the previous check and captures the generation counter
 * as a token. cancel bumps that counter, so a superseded coroutine that finishes late drops its
 * result instead of reporting it. A null status marks a timeout or an error.
 */
package com.alvabex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the ML Kit model-status timeout.
 */
class MlkitStartupCheck(private val timeoutMs: Long = 3_000) {
    enum class Failure { TIMEOUT, ERROR }

    data class Outcome(
            val status: Int?,
            val failure: Failure? = null,
            val error: String? = null
    ) {
        /**
         * A failed check (null status) still permits recognition; otherwise the status must match,
         * so status 2 with availableStatus 2 gives true and 3 gives false.
         */
        fun permitsRecognition(availableStatus: Int): Boolean =
                status == null || status == availableStatus
    }

    private var generation = 0L
    private var pending: Job? = null

    fun cancel() {
        generation++
        pending?.cancel()
        pending = null
    }

    fun start(
            scope: CoroutineScope,
            query: suspend () -> Int,
            onResult: (Outcome) -> Unit
    ) {
        cancel()
        val token = generation
        pending =
                scope.launch {
                    val outcome =
                            try {
                                // query returns a non-null Int, so null here can only mean the
                                // timeout expired.
                                val status = withTimeoutOrNull(timeoutMs) { query() }
                                if (status == null) Outcome(null, Failure.TIMEOUT)
                                else Outcome(status = status)
                            } catch (error: CancellationException) {
                                // Rethrown so cancellation by cancel() or by the scope is not
                                // reported as an ERROR outcome.
                                throw error
                            } catch (error: Exception) {
                                Outcome(
                                        null,
                                        failure = Failure.ERROR,
                                        error = error::class.java.simpleName
                                )
                            }
                    // Ends the coroutine here if its job was cancelled after the query returned.
                    currentCoroutineContext().ensureActive()
                    // A newer start or a cancel has superseded this check.
                    if (token != generation) return@launch
                    pending = null
                    onResult(outcome)
                }
    }
}
