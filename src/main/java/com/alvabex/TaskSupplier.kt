package com.alvabex

import android.content.Context
import java.io.File
import java.io.Serializable

class TaskSupplier(
    private val target: Any,
    private val key: Serializable,
    private val payload: Any?,
    private val kind: Int
) : () -> Any? {
    /**
     * The kind selects the action: 0 confirms a voice, any other value opens the outbox's write
     * stream.
     */
    override fun invoke(): Any? {
        return when (kind) {
            // The payload may be null.
            0 -> AudioBridge.confirmVoice(target as Context, key as String, payload as Long?)
            else -> SttDiagnosticOutbox.openWriteStream(
                target as SttDiagnosticOutbox,
                key as kotlin.jvm.internal.Ref.ObjectRef<*>,
                payload as File
            )
        }
    }
}
