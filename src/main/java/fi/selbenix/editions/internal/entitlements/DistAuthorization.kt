/*
 * Bundles the blob, the entitlements, and an expiry that only hasExpired reads.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.Date

/**
 * The authorization the entitlements service gave: the blob to show the download info service,
 * and the entitlements it stands for until it expires.
 */
class DistAuthorization(
    val blob: String?,
    private val expires: Date?,
    val entitlements: IssueAccessEntitlements
) {
    /**
     * True only when an expiry exists and lies before now; with no expiry, the authorization never
     * expires.
     */
    val hasExpired: Boolean
        get() = expires?.before(Date()) == true
}
