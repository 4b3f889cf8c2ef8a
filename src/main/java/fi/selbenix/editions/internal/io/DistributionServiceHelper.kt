package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Locale

class DistributionServiceHelper @JvmOverloads constructor(endpoint: String?,
                                     private val downloadQueue: IUrlDownloadQueue,
                                     private val contentEndpointTemplate: String,
                                     private val versionPrefix: String,
                                     private val authorization: String? = null,
                                     private val etag: String? = null,
                                     // When set, replaces the default issues metadata URL
                                     private val editionsIssuesListUrl: String? = null) {

    private val urlString: String

    init {
        this.urlString = formatEndpoint(endpoint, this.contentEndpointTemplate)
    }

    fun performGetAppConfigRequest(bundleIdentifier: String,
                                   clientVersion: String,
                                   buildVersion: String,
                                   deviceType: String,
                                   callback: DistributionServiceCallback
    ): Cancelable {
        val path = appConfigPath(
            bundleIdentifier = bundleIdentifier,
            clientVersion = clientVersion,
            buildVersion = buildVersion,
            deviceType = deviceType
        )
        val urlDownload = getUrlDownloadForPath(path)
        // The callback is attached before queueing, so it is already in place when the queue
        // starts the download.
        configureCallback(urlDownload, callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performGetPreviewAppConfigRequest(previewIdentifier: String,
                                          buildVersion: String,
                                          callback: DistributionServiceCallback,
                                          deviceType: String): Cancelable {
        val path = previewAppConfigPath(
            previewIdentifier = previewIdentifier,
            buildVersion = buildVersion,
            deviceType = deviceType
        )
        val urlDownload = getUrlDownloadForPath(path)
        configureCallback(urlDownload, callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // A configured issues list URL is used as a complete URL, not joined to the endpoint.
        // Otherwise the path is versionPrefix plus "issues_metadata.json", e.g. "v3/" gives
        // "v3/issues_metadata.json". Locale.US keeps the formatting independent of the device
        // locale.
        val urlDownload = editionsIssuesListUrl?.let { url -> getUrlDownload(url) }
            ?: getUrlDownloadForPath(String.format(Locale.US, "%sissues_metadata.json", versionPrefix))
        configureCallback(urlDownload, callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performAuthenticateRequestWithBasicAuthorization(
        basicAuthorization: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // Both authenticate variants send the given string verbatim as the Authorization header
        // value. Neither adds a scheme prefix.
        return performAuthenticateRequest(basicAuthorization, callback)
    }

    fun performAuthenticateRequestWithAuthorizationHeader(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        return performAuthenticateRequest(authorizationHeader, callback)
    }

    private fun performAuthenticateRequest(
        authorizationHeader: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        val urlDownload = getUrlDownloadForPath("authenticate/")
        urlDownload.setRequestHeader("Authorization", authorizationHeader)
        // Returns true for every status code, so the response body is downloaded for error
        // statuses as well.
        urlDownload.setResponseInterceptor(object : URLDownload.ResponseInterceptor {
            override fun shouldDownloadBody(
                statusCode: Int,
                method: URLDownload.RequestMethod,
                headers: Map<String, String>?
            ): Boolean {
                return true
            }
        })
        configureCallback(urlDownload, callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        // Every request built from a path or a full URL carries the same etag and authorization
        // given to this helper.
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }

    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload,
                              success: Boolean,
                              e: Exception?)
    }
}
