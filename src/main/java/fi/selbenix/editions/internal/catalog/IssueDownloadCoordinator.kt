/*
 * Runs issue downloads one at a time through IssueDownloader and queues later requests in arrival
 * order. downloadIssue returns the existing handle for an issue that is already running or queued.
 * Otherwise it builds a Download with its callbacks and progress receiver, then either starts it
 * or queues it. Each finishing path (no entitlements, failure, cancel, the progress handler's
 * completion) ends in cleanDownload, which drops the entry and starts the next queued download.
 */
package fi.selbenix.editions.internal.catalog

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

class IssueDownloadCoordinator(context: Context) {
    private val issueDownloader = IssueDownloader
    private val downloadingIssues = mutableMapOf<UUID, Download>()
    private val broadcastManager =
            LocalBroadcastManager.getInstance(context)
    private val queue = mutableListOf<Download>()

    /**
     * cancel only sets a flag and defers to cancelFunction, which stops the downloader and cleans
     * up.
     */
    private class Download(val uuid: UUID,
                           val downloadCallbacks: IssueDownloader.DownloadCallbacks,
                           val progressChangeHandler: ProgressChangeHandler,
                           private val cancelFunction: () -> Unit) : Cancelable {
        private var canceled = false

        override fun cancel() {
            canceled = true
            cancelFunction.invoke()
        }

        override fun isCanceled(): Boolean {
            return canceled
        }
    }

    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)
        fun editionDidFailDownload(editionId: UUID, exception: Exception?)
        fun editionDidFailDownloadWithNoEntitlements(editionId: UUID)
        fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, expectedTotalBytes: Long, isBeingPreparedForPresentation: Boolean)
        fun editionDidDownload(editionId: UUID)
    }

    fun downloadIssue(issueID: UUID, listener: DownloadProgressListener): Cancelable {

        val download = downloadingIssues[issueID] ?: queue.firstOrNull { it.uuid == issueID }
        // A canceled entry is not reused, so a new request for that issue builds a fresh Download.
        if (download != null && download.isCanceled().not()) {
            return download
        }

        val progressHandler = ProgressChangeHandler(issueID, listener) {
            cleanDownload(issueID)
        }
        val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {

            // Set by onIssueReady; if the process finishes without it, the download counts as
            // failed.
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(issueID: UUID) {
                listener.editionDidFailDownloadWithNoEntitlements(issueID)
                cleanDownload(issueID)
            }

            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                onIssueReadyReceived = true
            }

            override fun onDownloadProcessFinished(issueId: UUID, canceled: Boolean, throwable: Throwable?) {
                // A canceled run, or one that reached onIssueReady, is not treated as a failure
                // and is not cleaned up here.
                if (!onIssueReadyReceived && !canceled) {
                    // The flag lives on progressHandler, so an error it already reported is not
                    // reported again here.
                    if (!progressHandler.notifiedError) {
                        progressHandler.notifiedError = true
                        listener.editionDidFailDownload(issueId, Exception(throwable ?: Exception("Download didn't finished")))
                    }
                    cleanDownload(issueId)
                }
            }

        }
        // Computed before queue.add; it is true only when nothing is running or waiting, for
        // example the first request on an idle coordinator.
        val itemWillDownloadImmediately = downloadingIssues.isEmpty() && queue.isEmpty()
        val newDownload = Download(
                issueID,
                downloadCallbacks,
                progressHandler) {
            issueDownloader.cancelDownload(issueID, false)
            cleanDownload(issueID)
        }
        if (itemWillDownloadImmediately) {
            startDownload(newDownload)
        } else {
            queue.add(newDownload)
        }

        // Covers a request that was queued while nothing is running, so the head of the queue
        // starts instead of waiting.
        if (downloadingIssues.isEmpty()) {
            continueDownloads()
        }
        return newDownload
    }

    private fun startDownload(newDownload: Download) {
        // The receiver is registered only when a download starts, and cleanDownload unregisters
        // it.
        broadcastManager.registerReceiver(newDownload.progressChangeHandler,
                ProgressChangeHandler.progressFilter)
        downloadingIssues[newDownload.uuid] = newDownload
        issueDownloader.download(newDownload.uuid, newDownload.downloadCallbacks)
    }

    private fun continueDownloads() {
        if (downloadingIssues.isNotEmpty()) {
            return
        }
        queue.firstOrNull()?.let {
            queue.remove(it)
            startDownload(it)
        }
    }

    private fun cleanDownload(issueId: UUID) {
        downloadingIssues[issueId]?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            downloadingIssues.remove(issueId)
        }
        // Also removes a download that was canceled while still queued.
        queue.firstOrNull { it.uuid == issueId }?.let {
            broadcastManager.unregisterReceiver(it.progressChangeHandler)
            queue.remove(it)
        }
        // Starts the next queued download if the active one was removed.
        continueDownloads()
    }
}
