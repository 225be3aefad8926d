/*
 * Callbacks for a request's start, then its byte counts and percent.
 */
package app.obronix.progress

interface ProgressListener {
    fun onStart(): Unit

    fun onProgress(
        totalBytes: Long,
        writtenBytes: Long,
        done: Boolean,
        percent: Int
    ): Unit
}
