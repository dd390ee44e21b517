package errors

/** The model is downloaded. */
object DownloadCompleted : DownloadStatus()
