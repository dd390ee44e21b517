// Stand-in for ML Kit's session logger: writes the session's counts, duration and error to the log.
package app.speech.recognition

import android.os.SystemClock
import android.util.Log
import com.google.android.gms.internal.mlkit_genai_speech.zzabg
import com.google.android.gms.internal.mlkit_genai_speech.zzach
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class CompletionLogger(
    private val params: zzabg,
    private val sessionConfig: zzach,
    private val speechError: AtomicReference<Throwable?>,
    private val recognizer: SpeechRecognizer2,
    private val startTime: Long,
    private val finalCount: AtomicInteger,
    private val fragmentCount: AtomicInteger,
    private val partialCount: AtomicInteger,
) : suspend (FlowCollector<SpeechResponse>, Throwable?) -> Unit {
    override suspend fun invoke(collector: FlowCollector<SpeechResponse>, cause: Throwable?) {
        Log.i(
            "SpeechRecognizer",
            "session: ${SystemClock.elapsedRealtime() - startTime} ms, ${fragmentCount.get()} responses, " +
                "${partialCount.get()} partial, ${finalCount.get()} final, error ${cause ?: speechError.get()}",
        )
    }
}
