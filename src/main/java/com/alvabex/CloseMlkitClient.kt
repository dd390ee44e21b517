/*
 * Runs the client's initializer for at most one second, swallowing timeouts and exceptions, then
 * closes the client.
 */
package com.alvabex

import app.speech.recognition.SpeechRecognizer2
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun closeMlkitClient(client: SpeechRecognizer2?): Unit? {
    try {
        withTimeoutOrNull(1000) {
            client?.runInitializer()
        }
    } catch (_: Exception) {
    }
    // 클라이언트가 없으면 null, 있으면 닫기 성공·실패와 관계없이 Unit
    return try {
        client?.close()
    } catch (_: Exception) {
        Unit
    }
}
