package errors

/** A status of a model download: it ends with [DownloadCompleted] or an [ErrorEvent]. */
sealed class DownloadStatus
