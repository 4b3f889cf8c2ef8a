/*
 * Resolves download info for an issue by guid and reports it through one DownloadInfoCallback
 * completion, delivered via Kovenant's successUi/failUi. Free issues go straight to the gateway.
 * Otherwise a JWT is tried first when a JwtProvider exists, and the authorization blob path is
 * used when there is no provider or when it fails to supply a JWT. Each authorized path retries
 * once on ENTITLEMENTS_EXPIRED by fetching a fresh credential with the retry flag cleared, so a
 * second expiry is reported instead of looping.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.tryCatch
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.net.URL
import java.util.UUID

class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String)?,
    variants: Array<String>,
) {

    /**
     * The gateway holds no JWT or blob; each request passes its credential explicitly, while
     * iapTokenProvider and the variants are fixed here for every call.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url,
        urlType,
        appdataNetworking,
        iapTokenProvider,
        variants,
    )

    /**
     * Both authorized paths start with the retry flag set to true, so each may refresh its
     * credential once per request.
     */
    fun downloadInfo(
        guid: String,
        isAvailableFree: Boolean,
        callback: DownloadInfoCallback,
    ) {
        if (isAvailableFree) {
            fetchDownloadInfoForFreeIssue(guid, callback)
        } else if (jwtProvider != null) {
            fetchDownloadInfoWithJwt(guid, callback, true)
        } else {
            fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
        }
    }

    private fun fetchDownloadInfoForFreeIssue(guid: String, callback: DownloadInfoCallback) {
        val promise = downloadInfoGateway.downloadInfoForFreeIssue(guid)
        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        } failUi { error ->
            callback.completion(null, error.exception, error)
        }
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean,
    ) {
        // A guid that is not a valid UUID yields a null id instead of throwing
        val uuid = tryCatch { UUID.fromString(guid) }
        // A missing JWT is not reported as a failure: it is logged and the request falls back to
        // the authorization blob path, which gets its own fresh retry allowance.
        jwtProvider?.provideValidJwt(uuid) { jwt, error ->
            if (jwt != null) {
                fetchDownloadInfoWithJwt(guid, jwt, callback, canTryToUpdateJwt)
            } else {
                Log.warn(error)
                fetchDownloadInfoWithAuthorizationBlob(guid, callback, true)
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        authorizationBlobProvider?.authorizationBlob { authorizationBlob, error ->
            if (authorizationBlob != null) {
                fetchDownloadInfoWithAuthorizationBlob(guid, authorizationBlob, callback, canTryToUpdateAuthorizationBlob)
            } else {
                Log.warn(error)
                // A failed blob lookup is reported as UNKNOWN, carrying the provider's error as
                // the exception rather than one from the gateway.
                callback.completion(null, error, DistDownloadInfoNetworkGateway.Error.UNKNOWN)
            }
        } ?: callback.completion(null, null, DistDownloadInfoNetworkGateway.Error.UNKNOWN) // no blob provider, so no blob either
    }

    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        callback: DownloadInfoCallback,
        canTryToUpdateJwt: Boolean,
    ) {
        val promise = downloadInfoGateway.downloadInfoWithJwt(guid, jwt)
        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        } failUi { error ->
            when (error) {
                DistDownloadInfoNetworkGateway.Error.NETWORK,
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                    callback.completion(null, error.exception, error)
                }
                DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS -> {
                    // Before reporting, tells the JwtProvider that this JWT gives no entitlements
                    // for the issue; the guid is parsed again and becomes null if it is not a
                    // UUID.
                    jwtProvider?.jwtDoesNotProvideEntitlements(tryCatch { UUID.fromString(guid) })

                    callback.completion(null, error.exception, error)
                }
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                    // Example: a first attempt with true gets ENTITLEMENTS_EXPIRED, asks
                    // jwtProvider for a valid JWT again and repeats with false; a second expiry
                    // then completes with that error.
                    if (canTryToUpdateJwt) {
                        fetchDownloadInfoWithJwt(guid, callback, false)
                    } else {
                        callback.completion(null, error.exception, error)
                    }
                }
            }
        }
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        authorizationBlob: String,
        callback: DownloadInfoCallback,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        val promise = downloadInfoGateway.downloadInfoWithAuthorizationBlob(guid, authorizationBlob)
        promise successUi { downloadInfo ->
            callback.completion(downloadInfo, null, null)
        } failUi { error ->
            when (error) {
                // Unlike the JWT path, NO_ENTITLEMENTS here only completes with the error and
                // notifies no provider.
                DistDownloadInfoNetworkGateway.Error.NETWORK,
                DistDownloadInfoNetworkGateway.Error.NO_ENTITLEMENTS,
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_INVALID,
                DistDownloadInfoNetworkGateway.Error.UNKNOWN -> {
                    callback.completion(null, error.exception, error)
                }
                DistDownloadInfoNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                    // The retry reads the blob from the provider again with the flag false, so at
                    // most two requests are made.
                    if (canTryToUpdateAuthorizationBlob) {
                        fetchDownloadInfoWithAuthorizationBlob(guid, callback, false)
                    } else {
                        callback.completion(null, error.exception, error)
                    }
                }
            }
        }
    }
}
