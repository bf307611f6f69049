package app.callback

/**
 * Callback notified of progress updates.
 */
interface ProgressListener {
    fun onProgress(progress: Float)
}
