package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * Access to a product's issues published within the ranges ([from, to] each), or to all of its
 * issues when ranges is null.
 */
data class IssueProductAccessEntitlement(
    val productTag: String,
    val ranges: List<List<Date>>?
)
