// Stand-in for ML Kit's download status collector: the stand-in service's stream would carry DownloadStatuses as they are.
package app.speech.recognition

import errors.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicBoolean

class DownloadResponseCollector(
    private val responses: Flow<*>,
    unused: Any?,
    private val downloadStarted: AtomicBoolean,
) : suspend (FlowCollector<DownloadStatus>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<DownloadStatus>) {
        responses.collect { status ->
            downloadStarted.set(true)
            collector.emit(status as DownloadStatus)
        }
    }
}
