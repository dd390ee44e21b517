// Stand-in for ML Kit GenAI's DownloadStatus, the fragment's missing type: the states of a model download.
package errors

/** A status of a model download: it ends with [DownloadCompleted] or an [ErrorEvent]. */
sealed class DownloadStatus
