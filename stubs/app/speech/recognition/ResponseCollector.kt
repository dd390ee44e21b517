// Stand-in for ML Kit's response collector: the stand-in service's stream would carry SpeechResponses as they are.
package app.speech.recognition

import com.google.android.gms.internal.mlkit_genai_speech.zzabg
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ResponseCollector(
    private val responses: Flow<*>,
    private val recognizer: SpeechRecognizer2,
    private val firstPartial: AtomicBoolean,
    private val params: zzabg,
    private val startTime: Long,
    private val fragmentCount: AtomicInteger,
    private val partialCount: AtomicInteger,
    private val finalCount: AtomicInteger,
    private val speechError: AtomicReference<Throwable?>,
) : suspend (FlowCollector<SpeechResponse>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SpeechResponse>) {
        responses.collect { response ->
            fragmentCount.incrementAndGet()
            when (response) {
                is PartialTextResponse -> partialCount.incrementAndGet()
                is FinalTextResponse -> finalCount.incrementAndGet()
                is ErrorResponse -> speechError.set(response.e)
            }
            collector.emit(response as SpeechResponse)
        }
        collector.emit(CompletedResponse)
    }
}
