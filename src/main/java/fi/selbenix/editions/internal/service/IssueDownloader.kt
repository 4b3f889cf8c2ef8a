/*
 * Moves an issue from catalog entry to reader Intent in stages: the ready-marker check, the cached
 * entitlement check, the download info lookup, the content download into one file, writing the
 * marker, and building the Intent through Maggio. All state sits in this object, so configure must
 * run first. Two concurrent collections track work in flight: waitingForDownloadInfo for the
 * lookup stage and downloads for the content stage. Cancelling only removes entries from them and
 * cancels the download; each stage's completion handler then notices this and reports a cancelled
 * finish instead of carrying on.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.IOUtils
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.catalog.ProgressChangeHandler
import fi.selbenix.editions.internal.entitlements.DistDownloadInfo
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoNetworkGateway
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProviderHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads an issue's content into its folder and hands back the Intent of the e-paper reader.
 * A downloaded issue (one whose folder holds the readyToBePreparedForPresentation marker) is handed
 * back at once. Progress goes out as local broadcasts for [ProgressChangeHandler]; the callbacks end
 * with either onIssueDownloadFailedWithNoEntitlements or onDownloadProcessFinished, the latter after
 * onIssueReady on success. download runs on the main thread, and apart from a downloaded issue's,
 * its callbacks come after it returns; deleting may run on any thread.
 */
object IssueDownloader {

    interface ConfigProvider {
        fun issueMaxZoomFactor(): Float
        fun dataEncryptionKey(): String?
        fun dataEncryptionIv(): String?
        fun isDebug(): Boolean
        fun isPreview(): Boolean
    }

    interface EventListener

    interface ErrorHandler {
        fun onIssuePreparationFailed(url: String, e: Throwable?)
    }

    interface MaggioConfigurator {
        fun ensureMaggio()
    }

    interface DownloadCallbacks {
        fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID)
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?)
        fun onIssueReady(uuid: UUID, intent: Intent?)
    }

    /**
     * The whole response is saved as this single file inside the issue's folder.
     */
    private const val CONTENT_FILE = "issue.json"
    /**
     * An empty file whose presence alone marks the issue as downloaded. It is written only after
     * the content download has succeeded, and the content file itself is never inspected.
     */
    private const val READY_MARKER = "readyToBePreparedForPresentation"

    private lateinit var context: Context
    private lateinit var storageOption: StorageOption
    private lateinit var issueCatalog: IssueCatalog
    private lateinit var errorHandler: ErrorHandler
    private lateinit var maggioConfigurator: MaggioConfigurator

    /**
     * Holds a content download from just before it is queued until it completes or is cancelled.
     */
    private val downloads = ConcurrentHashMap<UUID, URLDownload>()
    /** Issues waiting for their download info; cancelling removes them. */
    private val waitingForDownloadInfo = ConcurrentHashMap.newKeySet<UUID>()

    /**
     * Must run before any other member, since the lateinit fields throw
     * UninitializedPropertyAccessException until set; a second call replaces them.
     */
    fun configure(
        context: Context,
        storageOption: StorageOption,
        issueCatalog: IssueCatalog,
        configProvider: ConfigProvider,
        eventListener: EventListener,
        errorHandler: ErrorHandler,
        maggioConfigurator: MaggioConfigurator
    ) {
        this.context = context
        this.storageOption = storageOption
        this.issueCatalog = issueCatalog
        this.errorHandler = errorHandler
        this.maggioConfigurator = maggioConfigurator
    }

    /**
     * The checks run in order and each can end the call. No catalog entry or folder fails, the
     * marker presents the issue at once, a cached NO_ACCESS reports missing entitlements, and no
     * download info provider fails.
     */
    fun download(uuid: UUID, callbacks: DownloadCallbacks) {
        val issue = issueCatalog.issue(uuid)
        val issueDir = DataStorage.issueDownloadDir(context, storageOption, uuid.toString())
        if (issue == null || issueDir == null) {
            // Posting even an immediate failure to uiExecutor keeps these callbacks after download
            // has returned.
            ExecutorPool.uiExecutor.execute { callbacks.onDownloadProcessFinished(uuid, false, IllegalStateException("Issue $uuid is not in the catalog or has no storage")) }
            return
        }
        if (File(issueDir, READY_MARKER).exists()) {
            present(issue, issueDir, callbacks)
            return
        }
        // Without loaded entitlements (UNKNOWN) the download info service decides.
        if (DistEntitlementsProviderHolder.distEntitlementsProvider?.accessToIssue(issue) == IssueAccess.NO_ACCESS) {
            // Only NO_ACCESS stops here; HAS_ACCESS, UNKNOWN and an absent entitlements provider
            // all go on to the lookup.
            ExecutorPool.uiExecutor.execute { callbacks.onIssueDownloadFailedWithNoEntitlements(uuid) }
            return
        }
        val downloadInfoProvider = DistDownloadInfoProviderHolder.downloadInfoProvider ?: run {
            ExecutorPool.uiExecutor.execute { callbacks.onDownloadProcessFinished(uuid, false, IllegalStateException("Download info is not configured")) }
            return
        }

        broadcast(uuid, ProgressChangeHandler.STATE_STARTED)
        // Added before the lookup starts, so that the answer, even a fast one, finds the issue
        // still marked as wanted.
        waitingForDownloadInfo.add(uuid)
        downloadInfoProvider.downloadInfo(issue.guid, issue.isAvailableFree) { downloadInfo, exception, error ->
            ExecutorPool.uiExecutor.execute {
                when {
                    // remove returns false when deleteIssue took the issue out in the meantime,
                    // for example a cancel while the lookup is pending. The late answer is then
                    // dropped and reported as a cancelled finish, and no content download starts.
                    !waitingForDownloadInfo.remove(uuid) -> callbacks.onDownloadProcessFinished(uuid, true, null)
                    downloadInfo != null -> downloadContent(issue, issueDir, downloadInfo, callbacks)
                    // A server refusal with NO_ENTITLEMENTS ends the same way as a cached
                    // NO_ACCESS. Any other outcome, including null info with no error, fails with
                    // the exception, which may be null.
                    error == DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> callbacks.onIssueDownloadFailedWithNoEntitlements(uuid)
                    else -> fail(uuid, exception, callbacks)
                }
            }
        }
    }

    /**
     * Stops the issue's download; with deleteFiles its partial content goes too, otherwise a later
     * download resumes it.
     */
    fun cancelDownload(uuid: UUID, deleteFiles: Boolean) {
        // The download is stopped before the folder deletion is queued. The deletion runs later on
        // fsExecutor, so files may still exist when this returns.
        deleteIssue(uuid)
        if (deleteFiles) {
            DataStorage.issueDownloadDir(context, storageOption, uuid.toString())?.let { deleteInBackground(it, null) }
        }
    }

    /**
     * Stops the issue's download, if any; its folder goes with cleanIssueDownloadDir.
     */
    fun deleteIssue(uuid: UUID) {
        // Removing the entry makes a pending lookup report a cancelled finish. A cancelled content
        // download is reported as cancelled through isCanceled if its listener still completes.
        waitingForDownloadInfo.remove(uuid)
        downloads.remove(uuid)?.cancel()
    }

    /**
     * The + builds a new set from both collections first, so deleteIssue removing entries during
     * the loop does not disturb the iteration. The whole issues cache folder is then deleted in
     * the background.
     */
    fun deleteAllIssues() {
        (waitingForDownloadInfo + downloads.keys).forEach { deleteIssue(it) }
        DataStorage.issuesCacheDir(context, storageOption)?.let { deleteInBackground(it, null) }
    }

    /**
     * Deletes the issue's folder on the file executor, then calls completion on that thread.
     */
    fun cleanIssueDownloadDir(context: Context, issueId: String, adManager: AdManager, completion: IOUtils.DeleteCompletion?) {
        val issueDir = DataStorage.issueDownloadDir(context, storageOption, issueId)
        if (issueDir == null) {
            // With no folder, completion runs at once on the caller's thread instead of on
            // fsExecutor.
            completion?.onDeleted()
        } else {
            deleteInBackground(issueDir, completion)
        }
    }

    private fun deleteInBackground(directory: File, completion: IOUtils.DeleteCompletion?) {
        ExecutorPool.fsExecutor.execute {
            Helpers.deleteDirectory(directory)
            // Runs after deleteDirectory whatever it achieved, on the fsExecutor thread.
            completion?.onDeleted()
        }
    }

    private fun downloadContent(issue: MaggioIssue, issueDir: File, downloadInfo: DistDownloadInfo, callbacks: DownloadCallbacks) {
        val networking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
        val download = networking.downloadToFile(downloadInfo.url, File(issueDir, CONTENT_FILE))
        download.listener = object : URLDownload.Listener {
            override fun onDownloadProgress(download: URLDownload) {
                broadcastProgress(issue.uuid, download.receivedTotalLength, download.expectedTotalContentLength, false)
            }

            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                // Removed before branching, so a finished issue no longer counts as in flight and
                // a later deleteIssue has nothing to cancel.
                downloads.remove(issue.uuid)
                when {
                    // isCanceled is checked before success, so a cancelled download is reported as
                    // cancelled, never as failed.
                    download.isCanceled -> callbacks.onDownloadProcessFinished(issue.uuid, true, null)
                    !success -> fail(issue.uuid, e, callbacks)
                    else -> prepare(issue, issueDir, download, callbacks)
                }
            }
        }
        // Registered before queueing, so a cancel issued right after this call finds the download.
        downloads[issue.uuid] = download
        networking.queueDownload(download)
    }

    private fun prepare(issue: MaggioIssue, issueDir: File, download: URLDownload, callbacks: DownloadCallbacks) {
        // The received length is passed as both values, so the last progress reads exactly 1.0
        // with the preparing flag, as in 5000000 of 5000000 bytes; nothing received gives 0.
        broadcastProgress(issue.uuid, download.receivedTotalLength, download.receivedTotalLength, true)
        // If the marker cannot be written, the content file stays without it, so a later download
        // fetches the content again.
        if (!Helpers.saveStringToDisk(File(issueDir, READY_MARKER), "")) {
            val error = IllegalStateException("Could not mark issue ${issue.uuid} ready")
            errorHandler.onIssuePreparationFailed(download.url.toString(), error)
            fail(issue.uuid, error, callbacks)
            return
        }
        // The catalog learns the on-disk state, stamped with the current time, before
        // STATE_DOWNLOADED goes out and the reader Intent is built.
        issueCatalog.updateOnDiskStateForIssue(issue.uuid, true, true, Date())
        broadcast(issue.uuid, ProgressChangeHandler.STATE_DOWNLOADED)
        present(issue, issueDir, callbacks)
    }

    private fun present(issue: MaggioIssue, issueDir: File, callbacks: DownloadCallbacks) {
        // Maggio is set up before getInstance is asked for the reader Intent.
        maggioConfigurator.ensureMaggio()
        callbacks.onIssueReady(issue.uuid, Maggio.getInstance().readerIntent(context, issue.guid, issueDir))
        callbacks.onDownloadProcessFinished(issue.uuid, false, null)
    }

    private fun fail(uuid: UUID, error: Throwable?, callbacks: DownloadCallbacks) {
        // The error extra is null when there is no error or the error has no message.
        broadcast(uuid, ProgressChangeHandler.STATE_FAILED) { putExtra(ProgressChangeHandler.EXTRA_ERROR, error?.message) }
        callbacks.onDownloadProcessFinished(uuid, false, error)
    }

    private fun broadcastProgress(uuid: UUID, downloadedBytes: Long, expectedTotalBytes: Long, isBeingPreparedForPresentation: Boolean) {
        broadcast(uuid, ProgressChangeHandler.STATE_PROGRESS) {
            // Example: 2500000 of 10000000 bytes gives 0.25. An expected length of 0 or below, as
            // for an unknown size, gives 0 instead of Infinity or NaN.
            putExtra(ProgressChangeHandler.EXTRA_PROGRESS, if (expectedTotalBytes > 0) downloadedBytes.toFloat() / expectedTotalBytes else 0f)
            putExtra(ProgressChangeHandler.EXTRA_DOWNLOADED_BYTES, downloadedBytes)
            putExtra(ProgressChangeHandler.EXTRA_EXPECTED_BYTES, expectedTotalBytes)
            putExtra(ProgressChangeHandler.EXTRA_PREPARING, isBeingPreparedForPresentation)
        }
    }

    /**
     * extras is applied after the issue id and state, so a caller can add fields.
     * LocalBroadcastManager delivers only inside this process.
     */
    private fun broadcast(uuid: UUID, state: Int, extras: Intent.() -> Unit = {}) {
        val intent = Intent(ProgressChangeHandler.ACTION_PROGRESS)
            .putExtra(ProgressChangeHandler.EXTRA_ISSUE_ID, uuid.toString())
            .putExtra(ProgressChangeHandler.EXTRA_STATE, state)
            .apply(extras)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
