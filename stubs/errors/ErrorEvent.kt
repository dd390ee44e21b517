package errors

/** The download failed with [e]. */
class ErrorEvent(val e: RecognitionException) : DownloadStatus()
