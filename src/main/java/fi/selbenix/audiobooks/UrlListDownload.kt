/*
 * Downloads a fixed list of URLs through a shared download queue, skipping any URL whose file is
 * already in the destination directory or whose earlier completed download matches the file on
 * disk. Each queued URLDownload gets its own listener, which passes progress, a one-time
 * streamable notice, per-file completion and failure on to this object's Listener. A failure or a
 * status other than 200 or 206 deletes that file and cancels the whole run. The run completes once
 * every URL queued in this run has a completed download. Calling startDownload while a run is
 * active is refused, and cancel stops and detaches everything still queued.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Files are written into downloadPath as they download; destinationPath is only checked for files
 * that are already in place; a non-null token is sent as a bearer token on every download.
 */
class UrlListDownload(
    private val downloadQueue: IUrlDownloadQueue,
    private val urls: List<URL>,
    private val downloadPath: File,
    private val destinationPath: File,
    private val token: String?
) {
    interface Listener {
        fun onAudiobookDownloadProgress(
            urlListDownload: UrlListDownload,
            downloadingFile: Int,
            totalFiles: Int,
            bytesOfFileReceived: Long,
            expectedFileContentLength: Long
        )
        fun onAudiobookFileDidBecomeStreamable(
            urlListDownload: UrlListDownload,
            url: URL
        )
        fun onAudiobookFileDownloadDidComplete(
            urlListDownload: UrlListDownload,
            url: URL,
            file: File
        )
        fun onAudiobookDownloadDidComplete(
            urlListDownload: UrlListDownload
        )
        fun onAudiobookDownloadDidFailWithError(
            urlListDownload: UrlListDownload,
            error: Exception
        )
        fun onAudiobookFileAlreadyExists(
            urlListDownload: UrlListDownload,
            url: URL,
            file: File
        )
    }

    companion object {
        /**
         * 512 KiB, i.e. 524288 bytes; a file is reported streamable only once more than this has
         * been received.
         */
        private val MinimumUrlTotalFileSizeToStream: Long = 512L * 1024L
    }

    var listener: Listener? = null
    /**
     * Set when a download starts; cleared when that same download completes, on cancel, and when
     * the run completes.
     */
    var downloadingUrl: URL? = null
        private set

    /**
     * Checked by every download callback, so callbacks that arrive after cancel do nothing.
     */
    private var isCancelled = false
    private var isDownloading = false

    /**
     * Downloads still in flight; each is removed when it completes, and cancel stops whatever
     * remains.
     */
    private val queuedDownloads = mutableListOf<URLDownload>()
    /**
     * Kept across runs, so a restart can skip files whose on-disk length matches an earlier
     * completed download.
     */
    private val completedDownloads = mutableListOf<URLDownload>()
    /**
     * URLs queued in the current run; checkCompletedDownloads compares against this list.
     */
    private val urlsToDownload = mutableListOf<URL>()

    fun startDownload() {
        // A second start during an active run throws when hard assertions are enabled, and
        // otherwise logs the error and returns.
        if (this.isDownloading) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)

            Log.error("Download already started")

            return
        }

        this.isDownloading = true
        this.isCancelled = false
        this.urlsToDownload.clear()

        val urls = this.urls
        for ((i,url) in urls.withIndex()) {
            var shouldDownload = true
            val destinationDownloadFile = this.destinationFile(url)
            // For example, an earlier completion that received 1000 bytes and a 1000-byte file in
            // downloadPath means no new download; no listener call is made in this case.
            this.completedDownloads.firstOrNull { it.url == url }?.let { completedDownload ->
                if (destinationDownloadFile.exists() && destinationDownloadFile.length() == completedDownload.receivedTotalLength) {
                    Log.debug { "File has already been downloaded" }
                    shouldDownload = false
                }
            }

            if (shouldDownload) {
                // A file in destinationPath counts as done whatever its size, and the listener is
                // told about it.
                val downloadedFile = this.downloadedFile(url)
                if (downloadedFile.exists()) {
                    shouldDownload = false

                    Log.debug { "File has already been downloaded" }
                    this.listener?.onAudiobookFileAlreadyExists(this, url, downloadedFile)
                }
            }

            if (!shouldDownload) {
                continue;
            }

            // Counts all URLs, skipped ones included, and i is the index in the full list, so the
            // third of five URLs reports 2 of 5 even when the first two were skipped.
            val totalFileCount = this.urls.size

            val download = URLDownload(url, destinationDownloadFile)
            this.token?.apply { download.setBearerToken(this) }

            // Captured by this URL's listener alone, so each file sends its streamable notice at
            // most once.
            var didBecomeStreamable = false

            download.setListener(object : URLDownload.Listener {
                override fun onStart(download: URLDownload) {
                    if (isCancelled) {
                        return
                    }

                    downloadingUrl = download.url
                }

                override fun onDownloadProgress(download: URLDownload) {
                    if (isCancelled) {
                        return
                    }

                    // With 600000 bytes received, 600000 > 524288, so the notice fires on this
                    // progress call and never again for this file.
                    if (!didBecomeStreamable && download.receivedTotalLength > MinimumUrlTotalFileSizeToStream) {
                        listener?.onAudiobookFileDidBecomeStreamable(this@UrlListDownload, download.url)
                        didBecomeStreamable = true
                    }

                    listener?.onAudiobookDownloadProgress(
                        this@UrlListDownload,
                        i,
                        totalFileCount,
                        download.receivedTotalLength,
                        download.expectedTotalContentLength
                    )
                }

                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    if (isCancelled) {
                        return
                    }

                    // Another download may already have started, so only the URL of this download
                    // is cleared.
                    if (downloadingUrl == download.url) {
                        downloadingUrl = null
                    }

                    queuedDownloads.remove(download)

                    // One failed file deletes its partial data and cancels the rest of the run
                    // before the error is reported.
                    if (!success) {
                        download.destinationFile?.let { it.delete() }
                        cancel()
                        listener?.onAudiobookDownloadDidFailWithError(this@UrlListDownload, Exception(e))
                        return
                    }

                    val httpStatusCode = download.httpStatusCode
                    // Any other status, such as 404, is handled as a failure even though the
                    // transfer itself succeeded.
                    if (httpStatusCode != HttpURLConnection.HTTP_OK && httpStatusCode != HttpURLConnection.HTTP_PARTIAL) { // 206 for HTTP Range Requests.
                        download.destinationFile?.apply { delete() }

                        cancel()
                        Log.error("Download from $url failed, HTTP status code $httpStatusCode")
                        listener?.onAudiobookDownloadDidFailWithError(this@UrlListDownload, Exception(e))
                        return
                    }

                    // Recorded before the completion check, so the last file to finish is the one
                    // that triggers run completion.
                    completedDownloads.add(download)
                    download.destinationFile?.let {
                        listener?.onAudiobookFileDownloadDidComplete(this@UrlListDownload, download.url, it)
                    }

                    checkCompletedDownloads()
                }
            })

            // Listener is set before queueing so no callback from the queue is missed. A completion
            // of this URL from an earlier run no longer counts.
            this.completedDownloads.removeAll { it.url == url }
            this.urlsToDownload.add(url)
            this.queuedDownloads.add(download)
            downloadQueue.queueDownload(download)
        }
        // When every file is already on disk nothing was queued, so the download is complete now.
        checkCompletedDownloads()
    }

    fun cancel() {
        // Called both by users and from a failing download's own callback, which has already been
        // removed from queuedDownloads by then.
        isCancelled = true
        isDownloading = false
        downloadingUrl = null
        // Detached, so the cancelled downloads' late callbacks can't reach a later run.
        queuedDownloads.forEach {
            it.setListener(null)
            it.cancel()
        }
        queuedDownloads.clear()
    }

    /**
     * Download location and final location both use the URL's derived file name, so two URLs with
     * the same last segment share one file.
     */
    private fun destinationFile(url: URL): File = File(downloadPath, url.filename)

    private fun downloadedFile(url: URL): File = File(destinationPath, url.filename)

    private fun checkCompletedDownloads() {
        // Only completions of URLs queued in this run are counted. When nothing was queued, 0
        // equals 0 and completion is reported at once.
        if (completedDownloads.count { it.url in this.urlsToDownload } == this.urlsToDownload.size) {
            isDownloading = false
            downloadingUrl = null
            listener?.onAudiobookDownloadDidComplete(this)
        }
    }
}
