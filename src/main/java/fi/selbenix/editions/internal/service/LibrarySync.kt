/*
 * Synchronizes the issue list in one of two ways: through an editions-list provider when the
 * factory supplies one, or through an anonymous get-issues download from the distribution service.
 * Once a sync is under way, its start and its end are each broadcast on the main thread. A
 * finished download is passed to the background executor. There a 200 body is saved to disk, and
 * the catalog then reloads it on the main thread, keeping the response etag on success and
 * clearing it on failure. A 304 counts as success, and in-flight downloads are tracked so they can
 * be canceled.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.net.HttpURLConnection
import java.util.Date
import java.util.concurrent.Executor

/**
 * The provider lambdas are invoked afresh on each syncIssues call, so their answers can change
 * between syncs.
 */
class LibrarySync internal constructor(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    private val backgroundExecutor: Executor,
    private val issueCatalog: IssueCatalog,
    private val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    private val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    private val errorReporter: ((message: String, throwable: Throwable?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((etag: String?, updated: Boolean) -> Unit)? = null,
) {

    private val mainExecutor: Executor = UiThreadExecutor
    /**
     * Created lazily on the first syncIssues that passes both checks. If the factory returns null,
     * the factory is asked again on every later call, and the distribution-service path runs
     * meanwhile.
     */
    private var editionsListProvider: EditionsListProvider? = null

    /**
     * Filled when a download starts and emptied per download in onRequestFinished, so it holds
     * only requests that have not reported back.
     */
    private val currentRequests: HashSet<Cancelable> = hashSetOf()

    /**
     * A canceled download still reports through its callback, which then broadcasts a failed end
     * instead of processing the response.
     */
    fun cancelUpdates() {
        for (cancelable in currentRequests) {
            cancelable.cancel()
        }
        currentRequests.clear()
    }

    fun syncIssues() {
        // Both early exits return before broadcastStartSync, so a skipped sync sends neither a
        // start nor an end broadcast.
        if (!canSyncIssuesProvider.invoke()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider.invoke()) {
            return
        }

        // After the first non-null result, this provider is reused for every later sync.
        if (editionsListProvider == null) {
            editionsListProvider = editionsListProviderFactory.invoke()
        }

        // Posted before any request is made, so the start broadcast reaches the main thread ahead
        // of any end broadcast.
        mainExecutor.execute {
            syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_ISSUES)
        }

        editionsListProvider?.let { provider ->
            provider.update().success(
                success = { _ ->
                    mainExecutor.execute {
                        // This path reloads the catalog but never reads or writes the stored etag
                        // or the last-sync timestamp.
                        issueCatalog.updateIssues { isSuccessful: Boolean ->
                            broadcastOnSyncFinished(isSuccessful)
                        }
                    }
                },
            ).error(
                error = { throwable ->
                    Log.error("Error getting issues $throwable")
                    broadcastOnSyncFinished(false)
                },
            )
        } ?: run {
            val callback = object : DistributionServiceHelper.DistributionServiceCallback {
                override fun onRequestFinished(
                    download: URLDownload,
                    success: Boolean,
                    e: Exception?,
                ) {
                    // Removal happens before the cancel check, so canceled and completed downloads
                    // both leave the set.
                    currentRequests.remove(download)
                    // broadcast this here so we send it even if we're canceled
                    if (download.isCanceled) {
                        mainExecutor.execute {
                            syncBroadcaster.broadcastEndSync(
                                SyncBroadcaster.SYNC_TYPE_ISSUES,
                                false,
                            )
                        }
                    } else {
                        // Saving and processing the response run on the background executor rather
                        // than on the thread that delivered the callback.
                        backgroundExecutor.execute {
                            onSyncIssuesRequestCompleted(download, success, e)
                        }
                    }
                }
            }

            currentRequests.add(
                distributionServiceProvider.newContentService().performGetIssuesAnonymousRequest(
                    callback,
                ),
            )
        }
    }

    /**
     * Synchronized on this instance, so two completed downloads are processed one at a time. The
     * disk write and etag handling of one response cannot interleave with those of another.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(
        download: URLDownload,
        success: Boolean,
        e: Exception?,
    ) {
        // URLDownload counts only 2xx as success; a 304 goes on to its branch below.
        if (!success && download.httpStatusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
            Log.warn("sync issues finished with error", e)
            broadcastOnSyncFinished(false)
            return
        }

        // Read once here, so every branch below decides on the same status and bytes.
        val httpStatusCode = download.httpStatusCode
        val downloadedBytes = download.downloadedBytes

        // Only a 304 may have an empty body; any other status with no bytes clears the stored
        // etag and ends the sync as failed.
        if (downloadedBytes.isEmpty()) {
            if (httpStatusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                errorReporter?.invoke(
                    "sync issues request finished with no data, but status was not 304 - status: $httpStatusCode, we'll clear the etag",
                    null,
                )
                issuesEtagStore.setEtag(null)
                broadcastOnSyncFinished(false)
                return
            }
        }

        // This catch covers the etag read, the preferences lookup, the disk save and the timestamp
        // write. Exceptions thrown inside the posted main-thread block are handled by that block's
        // own catch instead.
        try {
            // Used only in the 304 log line.
            val oldEtag = issuesEtagStore.getEtag()
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            Log.debug("status is: $httpStatusCode")
            when (httpStatusCode) {
                HttpURLConnection.HTTP_OK -> {
                    // write issues.json to disk
                    val jsonFile: File? =
                        DataStorage.issuesJsonFile(context, storageLocationProvider.invoke())
                    // A null file from DataStorage ends the sync as failed and leaves the stored
                    // etag as it was.
                    if (jsonFile == null) {
                        errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    } else {
                        // For example, a 200 response with bytes is saved, and then the catalog
                        // reloads it on the main thread. If updateIssues reports true, the
                        // download's etag is stored and a successful end is broadcast. If it
                        // reports false, the etag is cleared so the next request is not answered
                        // with a 304 for data that never loaded.
                        if (Helpers.saveBytesToDisk(jsonFile, downloadedBytes)) {
                            mainExecutor.execute {
                                try {
                                    issueCatalog.updateIssues { updated ->
                                        onIssuesUpdatedCallback?.invoke(download.etag, updated)
                                        if (updated) {
                                            issuesEtagStore.setEtag(download.etag)
                                        } else {
                                            errorReporter?.invoke(
                                                "updating issues failed, we'll clear the etag",
                                                null,
                                            )
                                            issuesEtagStore.setEtag(null)
                                        }
                                        broadcastOnSyncFinished(updated)
                                    }
                                } catch (parseException: Exception) {
                                    errorReporter?.invoke(
                                        "unexpected error while parsing issues",
                                        parseException,
                                    )
                                    issuesEtagStore.setEtag(null)
                                    broadcastOnSyncFinished(false)
                                }
                            }
                        } else {
                            broadcastOnSyncFinished(false)
                        }
                    }
                }

                HttpURLConnection.HTTP_NOT_MODIFIED -> {
                    Log.debug("not modified, etag: $oldEtag")
                    // Nothing is re-read from disk; the previously saved issues stay in use.
                    broadcastOnSyncFinished(true)
                }

                else -> {
                    errorReporter?.invoke("unexpected code from issues: $httpStatusCode", null)
                    broadcastOnSyncFinished(false)
                }
            }
            // The timestamp depends only on the status code. It is written for any 200 or 304,
            // even when the disk save fails or the main-thread update reports a failure later.
            if (
                httpStatusCode == HttpURLConnection.HTTP_OK ||
                httpStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED
            ) {
                val time = Date()
                sharedPreferences.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, time.time).apply()
            }
        } catch (loadException: Exception) {
            errorReporter?.invoke(
                "unexpected error while loading issues, http status: ${download.httpStatusCode}, expected content length: ${download.expectedTotalContentLength}, downloaded content length: ${download.receivedResponseLength}",
                loadException,
            )
            broadcastOnSyncFinished(false)
        }
    }

    /**
     * Always posted to the main thread, with the same sync type passed to broadcastStartSync.
     */
    private fun broadcastOnSyncFinished(success: Boolean) {
        mainExecutor.execute {
            syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_ISSUES, success)
        }
    }

    companion object {
        /**
         * Stored in the app's default shared preferences as milliseconds since the epoch.
         */
        private const val KEY_LAST_SYNC_TIMESTAMP: String = "LibrarySync.lastSyncTimestamp"
    }
}
