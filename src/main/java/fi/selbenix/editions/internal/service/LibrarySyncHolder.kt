/*
 * Holds one process-wide LibrarySync, built by configure and returned by librarySync(). configure
 * must run first, or reading the lateinit field throws UninitializedPropertyAccessException. Each
 * configure call builds a fresh instance, and callers that kept the previous one keep its pending
 * requests.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import java.util.concurrent.Executor

object LibrarySyncHolder {

    private lateinit var librarySync: LibrarySync

    internal fun configure(
        context: Context,
        issueCatalog: IssueCatalog,
        syncBroadcaster: SyncBroadcaster,
        isMaggioEnabledProvider: () -> Boolean,
        canSyncIssuesProvider: () -> Boolean,
        issuesEtagStore: IssuesEtagStore,
        storageLocationProvider: () -> StorageOption,
        errorReporter: ((message: String, throwable: Throwable?) -> Unit)?,
        onIssuesUpdatedCallback: ((etag: String?, updated: Boolean) -> Unit)? = null,
        backgroundExecutor: Executor,
        editionsListProviderFactory: () -> EditionsListProvider?,
    ) {
        // The distribution service is always the DistributionServiceProvider object; every other
        // collaborator comes from the caller.
        librarySync = LibrarySync(
            context = context,
            distributionServiceProvider = DistributionServiceProvider,
            backgroundExecutor = backgroundExecutor,
            issueCatalog = issueCatalog,
            syncBroadcaster = syncBroadcaster,
            isMaggioEnabledProvider = isMaggioEnabledProvider,
            canSyncIssuesProvider = canSyncIssuesProvider,
            issuesEtagStore = issuesEtagStore,
            storageLocationProvider = storageLocationProvider,
            errorReporter = errorReporter,
            editionsListProviderFactory = editionsListProviderFactory,
            onIssuesUpdatedCallback = onIssuesUpdatedCallback,
        )
    }

    /**
     * Returns whatever instance the latest configure built, so repeated calls give the same object
     * until configure runs again.
     */
    fun librarySync(): LibrarySync = librarySync
}
