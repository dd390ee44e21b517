// Stand-in for ML Kit GenAI's DownloadStatus.DownloadFailed, the fragment's missing type.
package errors

/** The download failed with [e]. */
class ErrorEvent(val e: RecognitionException) : DownloadStatus()
