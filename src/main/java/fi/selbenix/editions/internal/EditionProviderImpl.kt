/*
 * Answers edition-id queries from the issue catalog, calling each callback with the result before
 * the method returns.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

class EditionProviderImpl(
    private val issueCatalog: IssueCatalog
) : EditionProvider {

    override fun allEditions(callback: (Array<UUID>) -> Unit) {
        callback(issueCatalog.allIssueUuids())
    }

    /**
     * The issues are matched by exact productTag equality, so an unknown tag yields an empty array
     * rather than an error.
     */
    override fun editionsForProduct(productTag: String, callback: (Array<UUID>) -> Unit) {
        val filteredIssues = issueCatalog.filteredIssues { issue ->
            issue.productTag == productTag
        }
        callback(
            filteredIssues.map { it.uuid }.toTypedArray()
        )
    }

    /**
     * An issue must match both tags; for example, the right product in another organization is
     * left out.
     */
    override fun editionsForProductInOrganization(
        productTag: String,
        organizationTag: String,
        callback: (Array<UUID>) -> Unit
    ) {
        val filteredIssues = issueCatalog.filteredIssues { issue ->
            issue.productTag == productTag && issue.organizationTag == organizationTag
        }
        callback(
            filteredIssues.map { it.uuid }.toTypedArray()
        )
    }
}
