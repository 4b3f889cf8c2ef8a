/*
 * A read-only view of a catalog issue, implemented by the catalog's issue class.
 */
package fi.selbenix.editions.internal.catalog

import java.util.Date

/**
 * What entitlements are checked against: the issue, its product and publish date, and whether it
 * is free.
 */
interface CatalogEntry {
    val guid: String
    val productTag: String
    val publishDate: Date
    val isAvailableFree: Boolean
}
