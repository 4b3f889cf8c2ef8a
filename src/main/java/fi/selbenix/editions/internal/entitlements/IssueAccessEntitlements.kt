/*
 * Answers access checks from one immutable set of entitlements, which only the two factories can
 * create.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * The user's entitlements: everything, or the listed issues and product ranges.
 */
class IssueAccessEntitlements private constructor(
    val accessToEverything: Boolean,
    private val guids: List<String>?,
    private val products: List<IssueProductAccessEntitlement>?
) {
    /**
     * An issue matches by guid, ignoring case, or by product tag. A product entry matches when it
     * has no ranges, or when the publish date falls inside one of its ranges with both ends
     * included, so a range [from, to] admits an issue published exactly at to. Null lists match
     * nothing.
     */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean =
        accessToEverything ||
            guids?.any { it.equals(catalogEntry.guid, ignoreCase = true) } == true ||
            products?.any { product ->
                product.productTag == catalogEntry.productTag &&
                    (product.ranges == null || product.ranges.any { catalogEntry.publishDate in it[0]..it[1] })
            } == true

    /**
     * A date-limited entry for the tag gives false here, even though it may admit single issues.
     */
    fun hasAccessToAllOfProduct(productTag: String): Boolean =
        accessToEverything || products?.any { it.productTag == productTag && it.ranges == null } == true

    companion object {
        fun accessToEverything() = IssueAccessEntitlements(true, null, null)

        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?) =
            IssueAccessEntitlements(false, guids, products)
    }
}
