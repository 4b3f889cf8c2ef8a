/*
 * Delivers the blob or an error through one callback; both parameters are nullable.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * Gives the authorization blob that proves the user's entitlements to the download info service.
 */
interface AuthorizationBlobProvider {
    fun authorizationBlob(completion: (blob: String?, error: Exception?) -> Unit)
}
