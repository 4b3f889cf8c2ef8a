/*
 * Sends one URLDownload as a conditional request and maps its completion to success, not-modified
 * or failure. The delegate supplies the stored etag, which goes out as If-None-Match. On a
 * successful 200 or 206 response, the new etag is written back before onDownloadCompleted runs. A
 * flag makes further download calls return at once until the completion callback clears it.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.HttpURLConnection

/**
 * Helper class for downloads that support Etags.
 */
class EtagDownload(private val download: URLDownload, private val downloadQueue: IUrlDownloadQueue) {

    interface Delegate {
        fun getEtag(): String?

        fun setEtag(value: String?)

        fun onDownloadCompleted(download: URLDownload, result: Result)
    }

    enum class Result {
        SUCCESS,
        NOT_MODIFIED,
        FAILED,
    }

    private var isDownloading = false

    /**
     * Starts the download unless one is already in progress.
     */
    fun download(delegate: Delegate) {
        if (isDownloading) {
            return
        }

        // Set etag.
        val etag = delegate.getEtag()
        download.setRequestHeader("If-None-Match", etag)
        download.setCanTryResume(false)

        download.listener =
            object : URLDownload.Listener {
                override fun onCompletion(
                    download: URLDownload,
                    success: Boolean,
                    e: Exception?,
                ) {
                    // Cleared before the delegate is called, so its completion handler can start
                    // the next download.
                    isDownloading = false

                    val statusOk = download.httpStatusCode == HttpURLConnection.HTTP_OK
                    val statusPartial = download.httpStatusCode == HttpURLConnection.HTTP_PARTIAL
                    val statusNotModified =
                        download.httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED

                    val result: Result
                    if (success && (statusOk || statusPartial)) {
                        delegate.setEtag(download.etag)
                        result = Result.SUCCESS
                    } else if (statusNotModified) {
                        result = Result.NOT_MODIFIED
                    } else {
                        Log.error(e)
                        result = Result.FAILED
                    }
                    delegate.onDownloadCompleted(download, result)
                }
            }

        // Set just before queueing, so a call made during queueing is ignored.
        isDownloading = true
        downloadQueue.queueDownload(download)
    }
}
