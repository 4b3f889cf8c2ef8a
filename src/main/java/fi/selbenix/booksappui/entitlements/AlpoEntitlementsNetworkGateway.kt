/*
 * Fetches a user's entitlements from a settable endpoint by sending a token header, and turns the
 * HTTP result into a promise. setUrl must be called before entitlements, or each call is rejected
 * at once with NO_URL. Each request is queued as an in-memory download. Its listener parses the
 * body and then picks success or one of the Error values from the status code.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class AlpoEntitlementsNetworkGateway(
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory
) {
    /**
     * Stays null until setUrl is called; it is read once per request, so a later setUrl only
     * changes later calls.
     */
    private var alpoUrl: URL? = null

    enum class Error {
        NETWORK,
        ENTITLEMENTS,
        NO_URL,
        INVALID_RESPONSE
    }

    fun setUrl(url: URL) {
        this.alpoUrl = url
    }

    fun entitlements(token: String): Promise<AlpoEntitlementsResponse, Error> {
        val deferred = deferred<AlpoEntitlementsResponse, Error>()
        val alpoUrl = this.alpoUrl
        if (alpoUrl != null) {
            val download = downloadFactory.downloadToMemory(alpoUrl)
            download.setRequestHeader("X-TOKEN", token)
            // The body of a 4xx is read too, as it tells no entitlements from a network problem.
            download.setResponseInterceptor { _, _, _ -> true }
            download.setListener(object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                    val responseString = download.getResponseAsUTF8String()
                    // A missing body counts as a network problem, whatever the status code.
                    if (responseString != null) {
                        val alpoResponse = AlpoEntitlementsResponseParser.parseTokenFromResponse(responseString)
                        // 2xx: success, 4xx: no entitlements, anything else: network problem
                        if (download.getHttpStatusCode() / 100 == 2) {
                            if (alpoResponse != null) {
                                deferred.resolve(alpoResponse)
                            } else {
                                deferred.reject(Error.INVALID_RESPONSE)
                            }
                        } else if (download.getHttpStatusCode() / 100 == 4) {
                            deferred.reject(Error.ENTITLEMENTS)
                        } else {
                            deferred.reject(Error.NETWORK)
                        }
                    } else {
                        deferred.reject(Error.NETWORK)
                    }
                }
            })

            downloadQueue.queueDownload(download)
            return deferred.promise
        } else {
            deferred.reject(Error.NO_URL)
            return deferred.promise
        }
    }
}
