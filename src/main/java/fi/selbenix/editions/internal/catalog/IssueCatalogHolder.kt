/*
 * Creates the single shared IssueCatalog once; configure throws on a second call, and
 * getIssueCatalog returns null until configure has run.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader

object IssueCatalogHolder {
    private var issueCatalog: IssueCatalog? = null

    fun getIssueCatalog() = issueCatalog

    internal fun configure(allIssuesLoader: AllIssuesLoader): IssueCatalog {
        if (issueCatalog != null) {
            throw IllegalStateException("class has been configured")
        }
        issueCatalog = IssueCatalog(allIssuesLoader)
        return issueCatalog!!
    }
}
