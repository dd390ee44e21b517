// Stand-in for ML Kit GenAI's DownloadStatus.DownloadCompleted, the fragment's missing type.
package errors

/** The model is downloaded. */
object DownloadCompleted : DownloadStatus()
