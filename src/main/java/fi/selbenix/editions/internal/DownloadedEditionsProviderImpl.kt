/*
 * Lists the UUIDs of catalog issues that are ready to be prepared for presentation, treating those
 * as the downloaded editions.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog
import java.util.UUID

class DownloadedEditionsProviderImpl(
    private val issueCatalog: IssueCatalog
) : DownloadedEditionsProvider {

    override fun downloadedEditions(): Array<UUID> {
        val allIssues = issueCatalog.allIssues()

        // Issues that are not yet ready are dropped, so an empty array results when none qualify.
        return allIssues.mapNotNull { issue ->
            if (issue.isReadyToBePreparedForPresentation) {
                issue.uuid
            } else {
                null
            }
        }.toTypedArray()
    }
}
