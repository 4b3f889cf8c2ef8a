/*
 * Process-wide mutable slot; null means nothing is known, which is distinct from an empty list of
 * products.
 */
package fi.selbenix.editions.internal.model

import fi.selbenix.editions.internal.entitlements.IssueProductAccessEntitlement

/**
 * The product entitlements currently known; cleared on sign-out and when they expire.
 */
object ProductAccessInformationProvider {
    var productAccessInformation: List<IssueProductAccessEntitlement>? = null
}
