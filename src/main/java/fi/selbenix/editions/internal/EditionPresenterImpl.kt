/*
 * Starts downloads of editions and opens downloaded ones by turning internal download callbacks
 * into calls on the public listener and lambda types. Downloads go through
 * IssueDownloadCoordinator, and each running download's Cancelable is kept in downloadOperations
 * under its edition id until a terminal callback removes it. Opening an edition and building its
 * open intent both go through IssueDownloader.download with a callbacks object. That object is
 * registered in issueDownloaderListeners first and removed when the run ends, so the map blocks a
 * second open of the same edition while one is still running.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID

/**
 * spreadSelectionFrameColor is mutable and is only read inside onIssueReady, so a change made
 * after an open request but before the issue is ready still reaches the intent.
 */
class EditionPresenterImpl(
    context: Context,
    private val issueCatalog: IssueCatalog,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    var spreadSelectionFrameColor: Int = 0x3B79BF
) : EditionPresenter {
    private val editionDownloadCoordinator = IssueDownloadCoordinator(context)
    /**
     * Holds the callbacks of open and intent requests that are still running, keyed by edition id;
     * a present entry makes openEdition and getOpenEditionIntent refuse the same id.
     */
    private val issueDownloaderListeners: MutableMap<UUID, IssueDownloader.DownloadCallbacks> = mutableMapOf()
    /**
     * An entry is added only when the coordinator returns an operation, and it is removed on
     * success, failure or a missing-entitlement result.
     */
    private val downloadOperations: MutableMap<UUID, Cancelable> = mutableMapOf()

    override fun downloadEdition(editionId: UUID, downloadProgressListener: DownloadProgressListener): Cancelable? {
        // A second request for an edition whose download is tracked and not canceled gets the same
        // operation back, and its new listener is never attached, so that listener receives no
        // callbacks; a canceled entry falls through and is replaced at the put below.
        val downloadCancelable = downloadOperations[editionId]
        if (downloadCancelable != null && !downloadCancelable.isCanceled) {
            return downloadCancelable
        }

        // An unknown id and an already-prepared edition are both reported through
        // editionDidFailDownload before returning null, so the caller gets the failure callback
        // synchronously as well as the null result.
        val issue = issueCatalog.issue(editionId)
        if (issue == null) {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Edition id $editionId not found in the feed"))
            return null
        }
        if (issue.isReadyToBePreparedForPresentation) {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Edition $editionId is already downloaded"))
            return null
        }

        val operation = editionDownloadCoordinator.downloadIssue(
            editionId,
            object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionWillStartDownload(editionId: UUID) {
                    downloadProgressListener.editionWillStartDownload(editionId)
                }

                override fun editionDownloadProgress(
                    editionId: UUID,
                    progress: Float,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                    isBeingPreparedForPresentation: Boolean
                ) {
                    // The public listener takes isBeingPreparedForPresentation before the two byte
                    // counts, unlike the coordinator's order, so the arguments are reordered here.
                    downloadProgressListener.editionDownloadProgress(
                        editionId,
                        progress,
                        isBeingPreparedForPresentation,
                        downloadedBytes,
                        expectedTotalBytes
                    )
                }

                override fun editionDidDownload(editionId: UUID) {
                    // The operation is removed first so a new download can start; the listener is
                    // then called from the block passed to issueCatalog.updateIssues rather than
                    // directly.
                    downloadOperations.remove(editionId)
                    issueCatalog.updateIssues {
                        downloadProgressListener.editionDidDownload(editionId)
                    }
                }

                override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDidFailDownload(editionId, exception)
                }

                override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                    downloadOperations.remove(editionId)
                    downloadProgressListener.editionDidFailWithNoEntitlements(editionId)
                }
            }
        )
        // A null operation means the coordinator did not start a download, and this is reported as
        // a failure with nothing stored.
        if (operation != null) {
            downloadOperations[editionId] = operation

            return operation
        } else {
            downloadProgressListener.editionDidFailDownload(editionId, Exception("Unable to start $editionId download"))
            return null
        }
    }

    override fun openEdition(editionId: UUID, context: Context, onFinishedOpening: (OpenError?) -> Unit) {
        // Only ids listed by downloadedEditionsProvider can be opened; issueCatalog is not
        // consulted at this point.
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        // This guard uses the same map as getOpenEditionIntent, so a running intent request also
        // blocks openEdition for that id, and the reverse.
        if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val callbacks = object : IssueDownloader.DownloadCallbacks {
            // This flag is set once onIssueReady has produced a result, so the later
            // onDownloadProcessFinished does not report a second, spurious error.
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                // A cancelled run never calls onFinishedOpening; it only clears the map entry.
                if (!onIssueReadyReceived && !cancelled) {
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)

                    Log.error("Error opening edition: $error")
                }

                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                onIssueReadyReceived = true
                // The issue is looked up again when it becomes ready, so an edition that has
                // dropped out of the catalog meanwhile ends with EDITION_NOT_FOUND.
                val issue = issueCatalog.issue(uuid)

                if (issue == null) {
                    onFinishedOpening(OpenError.EDITION_NOT_FOUND)
                } else if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    openIntent.putExtra("ProductTag", issue.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // The activity is started with the context passed to openEdition, and success
                    // is reported with a null error only after startActivity returns.
                    context.startActivity(openIntent)
                    onFinishedOpening(null)
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        // The callbacks are registered before the download starts, so a repeat request arriving
        // during the run is rejected.
        issueDownloaderListeners[editionId] = callbacks
        IssueDownloader.download(editionId, callbacks)
    }

    /**
     * This follows openEdition step for step, but it hands the prepared intent to onIntentReady
     * instead of starting an activity, so the caller starts it.
     */
    override fun getOpenEditionIntent(editionId: UUID, onIntentReady: (Intent?, OpenError?) -> Unit) {
        if (!downloadedEditionsProvider.downloadedEditions().contains(editionId)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val callbacks = object : IssueDownloader.DownloadCallbacks {
            var onIssueReadyReceived = false

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                if (!onIssueReadyReceived && !cancelled) {
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)

                    Log.error("Error opening edition: $error")
                }

                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueReady(uuid: UUID, openIntent: Intent?) {
                onIssueReadyReceived = true
                val issue = issueCatalog.issue(uuid)

                if (issue == null) {
                    onIntentReady(null, OpenError.EDITION_NOT_FOUND)
                } else if (openIntent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    openIntent.putExtra("ProductTag", issue.productTag)
                    openIntent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(openIntent, null)
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        issueDownloaderListeners[editionId] = callbacks
        IssueDownloader.download(editionId, callbacks)
    }
}
