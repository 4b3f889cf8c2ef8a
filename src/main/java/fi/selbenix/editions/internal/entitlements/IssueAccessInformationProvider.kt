/*
 * Contract for one access source, identified by getIdentifier. Callers query it per issue or per
 * product and observe it through listeners for changes and failed updates.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * Tells what the user has access to, and notifies its listeners when that changes.
 */
interface IssueAccessInformationProvider {
    fun getIdentifier(): EntitlementsSource

    /**
     * Answers are IssueAccess, so UNKNOWN can say that nothing has been loaded yet.
     */
    fun accessToEverything(): IssueAccess

    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess

    fun accessToProduct(productTag: String): IssueAccess

    fun addAccessInformationUpdatesListener(listener: Listener)

    fun removeAccessInformationUpdatesListener(listener: Listener)

    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(provider: IssueAccessInformationProvider)

        fun issueAccessInformationUpdateDidFailWithError(provider: IssueAccessInformationProvider, e: Exception)
    }
}
