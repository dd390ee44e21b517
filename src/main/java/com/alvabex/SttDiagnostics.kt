package com.alvabex

import android.content.Context

// Declaration only until issue 7 (SttDiagnostics) lands.
class SttDiagnostics(context: Context, state: () -> Map<String, Long>) {
    fun event(event: SttDiagnosticEvent, metrics: Map<String, Long>): Unit =
        throw NotImplementedError("issue 7: SttDiagnostics")

    fun close(): Unit = throw NotImplementedError("issue 7: SttDiagnostics")

    companion object {
        fun drain(timeoutMs: Long): Boolean = throw NotImplementedError("issue 7: SttDiagnostics")

        fun errorKind(error: Throwable): Long = throw NotImplementedError("issue 7: SttDiagnostics")

        fun nightBatch(ctx: Context, metrics: Map<String, Long>): Unit =
            throw NotImplementedError("issue 7: SttDiagnostics")
    }
}
