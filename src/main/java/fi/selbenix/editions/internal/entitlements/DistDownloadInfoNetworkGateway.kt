/*
 * Turns an issue guid into the URL its content can be fetched from. request builds the lookup URL,
 * attaches the optional credentials, queues the download on the shared networking and settles a
 * Kovenant promise from the completion listener. The three public methods differ only in the
 * Authorization value they hand to request: none, a Bearer JWT or a Blob value. A reply that
 * arrived but cannot be read as JSON with a valid url gives UNKNOWN; a failed request is
 * classified by its HTTP status through forStatus.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject
import java.net.URL

/**
 * Asks for an issue's download info, `{"url": ...}`. The distribution service takes the issue as a
 * query (`url?guid=`), the editions service as a path (`url/<guid>.json`); both get the variants
 * this device supports, best first.
 */
class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String)?,
    private val variants: Array<String>
) {
    enum class Error {
        NETWORK,
        NO_ENTITLEMENTS,
        ENTITLEMENTS_INVALID,
        ENTITLEMENTS_EXPIRED,
        UNKNOWN;

        /**
         * Built fresh on each read; for example, NO_ENTITLEMENTS gives the message "Download info
         * request failed: NO_ENTITLEMENTS".
         */
        val exception: Exception
            get() = Exception("Download info request failed: $name")

        companion object {
            /**
             * 0 means no answer at all.
             */
            fun forStatus(statusCode: Int): Error = when (statusCode) {
                0 -> NETWORK
                401 -> ENTITLEMENTS_INVALID
                403 -> NO_ENTITLEMENTS
                // Only these statuses are told apart; any other, such as 404 or 500, falls to
                // UNKNOWN.
                410 -> ENTITLEMENTS_EXPIRED
                else -> UNKNOWN
            }
        }
    }

    fun downloadInfoForFreeIssue(guid: String): Promise<DistDownloadInfo, Error> = request(guid, null)

    fun downloadInfoWithJwt(guid: String, jwt: String): Promise<DistDownloadInfo, Error> = request(guid, "Bearer $jwt")

    fun downloadInfoWithAuthorizationBlob(guid: String, authorizationBlob: String): Promise<DistDownloadInfo, Error> =
        request(guid, "Blob $authorizationBlob")

    private fun request(guid: String, authorization: String?): Promise<DistDownloadInfo, Error> {
        val deferred = deferred<DistDownloadInfo, Error>()
        // Example: guid abc with variants phone and tablet gives <url>?guid=abc&variants=... for
        // DIST and <url>/abc.json?variants=... for EDITIONS, and the builder encodes both values.
        val builder = Uri.parse(url.toString()).buildUpon()
        when (urlType) {
            EditionsDownloadInfoUrlType.DIST -> builder.appendQueryParameter("guid", guid)
            EditionsDownloadInfoUrlType.EDITIONS -> builder.appendPath("$guid.json")
        }
        builder.appendQueryParameter("variants", variants.joinToString(","))

        val download = appdataNetworking.downloadToMemory(URL(builder.build().toString()))
        authorization?.let { download.setRequestHeader("Authorization", it) }
        // The token provider is invoked once per request, so each lookup carries the token current
        // at that moment.
        iapTokenProvider?.let { download.setRequestHeader("X-IAP-Token", it()) }
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val downloadInfo = if (success) {
                    try {
                        // A null body becomes an empty string, which JSONObject throws on; that, a
                        // missing url key and a malformed URL all end as null here.
                        DistDownloadInfo(URL(JSONObject(download.responseAsUTF8String ?: "").getString("url")))
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                if (downloadInfo != null) {
                    deferred.resolve(downloadInfo)
                } else {
                    deferred.reject(if (success) Error.UNKNOWN else Error.forStatus(download.httpStatusCode))
                }
            }
        }
        appdataNetworking.queueDownload(download)
        return deferred.promise
    }
}
