// Stand-in for ML Kit's request producer: sends the recognition config, then waits for the stream to close.
package app.speech.recognition

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class RequestProducer(private val recognizer: SpeechRecognizer2) : suspend (ProducerScope<Any>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any>) {
        scope.send(recognizer.recognitionConfig)
        scope.awaitClose { ClientFactory(recognizer, 1)() }
    }
}
