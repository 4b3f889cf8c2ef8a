/*
 * Deletes downloaded editions by removing each issue through the downloader, cleaning its download
 * directory, and then refreshing the issue catalog so listings reflect the deletion. Single
 * deletions run on the background executor and report completion through the main-thread executor.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.IOUtils
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor

class DownloadedEditionsManagerImpl(

    private val context: Context,

    private val downloadedEditionsProvider: DownloadedEditionsProvider,

    private val issueCatalog: IssueCatalog,

    private val mainThreadExecutor: Executor,

    private val backgroundExecutor: Executor

) : DownloadedEditionsManager {

    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        // Removes all issues first, then cleans each provider-listed edition's directory. All of
        // this runs on the calling thread, and no per-directory completion is passed.
        IssueDownloader.deleteAllIssues()
        for (editionId in downloadedEditionsProvider.downloadedEditions()) {
            IssueDownloader.cleanIssueDownloadDir(context, editionId.toString(), AdManagerHolder.adManager(), null)
            onDeletedEdition(editionId)
        }
        issueCatalog.updateIssues { completion() }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        backgroundExecutor.execute {
            IssueDownloader.deleteIssue(editionId)
            IssueDownloader.cleanIssueDownloadDir(
                context,
                editionId.toString(),
                AdManagerHolder.adManager(),
                IOUtils.DeleteCompletion {
                    // After the directory is cleaned, the catalog refresh starts on the main
                    // thread, and the caller's completion is posted there too once the refresh
                    // finishes.
                    mainThreadExecutor.execute {
                        issueCatalog.updateIssues { mainThreadExecutor.execute(completion) }
                    }
                })
        }
    }
}
