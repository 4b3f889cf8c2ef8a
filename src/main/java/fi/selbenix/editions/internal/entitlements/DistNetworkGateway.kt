/*
 * Performs one entitlements request per call and always settles with a Result, so callers get the
 * raw body and know whether credentials were sent, on both success and failure. The Authorization
 * header is chosen once at call time. The request becomes a JSON POST when purchase details are
 * given. Parsing and settling happen on backgroundExecutor rather than on the listener's thread.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import java.net.URL
import java.util.concurrent.Executor

/**
 * Asks the entitlements service for the user's authorization. Credentials are the JWT, else the
 * HTTP authorization, else the Maggio token; the answer is parsed on the background executor.
 */
internal class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val url: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {
    /**
     * Must keep every constant name of DistDownloadInfoNetworkGateway.Error, because failures are
     * converted by name with valueOf, which throws when a name is missing here.
     */
    enum class Error {
        NETWORK,
        ENTITLEMENTS_INVALID,
        ENTITLEMENTS_EXPIRED,
        NO_ENTITLEMENTS,
        UNKNOWN;

        val exception: Exception
            get() = Exception("Entitlements request failed: $name")
    }

    /**
     * A request's outcome: response is there on success, error on failure.
     */
    class Result(
        private val parsedResponse: DistAuthorizationResponse?,
        val responseString: String,
        val didTryAuthentication: Boolean,
        private val failure: Error?
    ) {
        /**
         * Throws NullPointerException on a Result that carries an error, so read this only from a
         * resolved promise and read error only from a rejected one.
         */
        val response: DistAuthorizationResponse
            get() = parsedResponse!!

        val error: Error
            get() = failure!!

        override fun toString() = "Result(error=$failure, didTryAuthentication=$didTryAuthentication)"
    }

    /**
     * Purchase details, when given, are posted to the service.
     */
    fun entitlements(purchaseDetails: String?): Promise<Result, Result> {
        val deferred = deferred<Result, Result>()
        // A JWT wins and is sent as Bearer. Failing that, a non-empty HTTP authorization is sent
        // as it is. Failing that, a non-empty Maggio token is sent as Bearer. With none of them,
        // no header is sent and didTryAuthentication is false.
        val authorization = jwtProvider?.jwt?.let { "Bearer $it" }
            ?: httpAuthorizationProvider()?.takeIf { it.isNotEmpty() }
            ?: maggioTokenProvider()?.takeIf { it.isNotEmpty() }?.let { "Bearer $it" }

        val download = appdataNetworking.downloadToMemory(url)
        authorization?.let { download.setRequestHeader("Authorization", it) }
        if (purchaseDetails != null) {
            download.requestMethod = URLDownload.RequestMethod.POST
            download.contentType = "application/json"
            // Kotlin's toByteArray encodes the body as UTF-8.
            download.bytesToUpload = purchaseDetails.toByteArray()
        }
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                backgroundExecutor.execute {
                    val body = download.responseAsUTF8String ?: ""
                    val response = if (success) DistAuthorizationResponseParser.parseResponse(body) else null
                    if (response != null) {
                        deferred.resolve(Result(response, body, authorization != null, null))
                    } else {
                        // The statuses mean what they mean to the download info service.
                        val error = if (success) Error.UNKNOWN else Error.valueOf(DistDownloadInfoNetworkGateway.Error.forStatus(download.httpStatusCode).name)
                        // Example: a failed request with status 410 rejects with
                        // ENTITLEMENTS_EXPIRED, and one with status 0 rejects with NETWORK; a
                        // successful download whose body the parser rejects gives UNKNOWN.
                        deferred.reject(Result(null, body, authorization != null, error))
                    }
                }
            }
        }
        appdataNetworking.queueDownload(download)
        return deferred.promise
    }
}
