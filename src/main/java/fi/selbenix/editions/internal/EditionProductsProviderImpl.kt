/*
 * Answers product queries by scanning every issue in the catalog on each call.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

import java.util.UUID

class EditionProductsProviderImpl(
    private val issueCatalog: IssueCatalog
) : EditionProductsProvider {
    override fun productTags(callback: (Array<String>) -> Unit) {
        // mutableSetOf keeps insertion order, so tags come out in order of first appearance, each
        // tag once.
        val uniqueTags = mutableSetOf<String>()

        for (issue in issueCatalog.allIssues()) {
            uniqueTags.add(issue.productTag)
        }
        callback(uniqueTags.toTypedArray())
    }

    override fun displayNameForProduct(productTag: String): String {
        // The name comes from the first issue with the tag, and an empty string is returned when
        // no issue has it.
        return issueCatalog.allIssues().find { it.productTag == productTag }?.productName ?: ""
    }

    override fun productTagForEdition(editionId: UUID): String? {
        // Returns null when no issue has this id.
        return issueCatalog.allIssues().find { it.uuid == editionId }?.productTag
    }
}
