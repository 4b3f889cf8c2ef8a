/*
 * Builds and queues in-memory downloads for the distribution service. The content base URL is
 * formed once from the endpoint and template via formatEndpoint. Each request method builds a
 * path, creates a download through configureUrlDownload, attaches the callback with
 * configureCallback, queues it and returns it as a Cancelable. configureDownload applies the
 * shared settings: a 60-second read timeout, plus If-None-Match and Authorization headers when an
 * etag or authorization is set.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

class DistributionServiceHelper @JvmOverloads constructor(endpoint: String?,
                                     private val downloadQueue: IUrlDownloadQueue,
                                     private val contentEndpointTemplate: String,
                                     private val versionPrefix: String,
                                     private val authorization: String? = null,
                                     private val etag: String? = null,
                                     // When set, replaces the default issues metadata URL
                                     private val editionsIssuesListUrl: String? = null) {

    private val urlString: String?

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
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performGetPreviewAppConfigRequest(previewIdentifier: String,
                                          buildVersion: String,
                                          callback: DistributionServiceCallback,
                                          deviceType: String): Cancelable {
        val path = previewAppConfigPath(
            bundleIdentifier = previewIdentifier,
            buildVersion = buildVersion,
            deviceType = deviceType
        )
        val urlDownload = getUrlDownloadForPath(path)
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performGetIssuesAnonymousRequest(callback: DistributionServiceCallback): Cancelable {
        return performIssuesRequest(callback)
    }

    private fun performIssuesRequest(callback: DistributionServiceCallback): Cancelable {
        // The override URL is used verbatim, with the same etag and authorization. Otherwise
        // versionPrefix must carry its own trailing slash: a prefix of "v4/" gives
        // "v4/issues_metadata.json".
        val urlDownload = editionsIssuesListUrl?.let { url -> getUrlDownload(url) }
            ?: getUrlDownloadForPath(String.format(Locale.US, "%sissues_metadata.json", versionPrefix))
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    fun performAuthenticateRequestWithBasicAuthorization(
        basicAuthorization: String,
        callback: DistributionServiceCallback
    ): Cancelable {
        // Both public variants delegate identically; neither adds a scheme such as Basic, so the
        // caller supplies the complete header value.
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
        // Returning true for every status and method lets the body be downloaded even for error
        // responses, so the callback can inspect it.
        urlDownload.setResponseInterceptor(object : URLDownload.ResponseInterceptor {
            override fun shouldDownloadBody(
                statusCode: Int,
                method: URLDownload.RequestMethod,
                headers: Map<String, String>?
            ): Boolean {
                return true
            }
        })
        urlDownload.configureCallback(callback)
        downloadQueue.queueDownload(urlDownload)
        return urlDownload
    }

    private fun getUrlDownload(url: String): URLDownload {
        return configureUrlDownload(url, downloadQueue, etag, authorization)
    }

    private fun getUrlDownloadForPath(path: String): URLDownload {
        return configureUrlDownload(urlString, path, downloadQueue, etag, authorization)
    }

    interface DistributionServiceCallback {
        fun onRequestFinished(download: URLDownload,
                              success: Boolean,
                              e: Exception?)
    }
}

fun configureUrlDownload(baseUrl: String?, path: String, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    // An unparsable combined URL fails immediately with IllegalStateException instead of reaching
    // the queue.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path)) ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(url, downloadQueue, etag, authorization)
}

fun configureUrlDownload(url: String, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    val u = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(u, downloadQueue, etag, authorization)
}

fun configureDownload(url: URL, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    // The download is created in memory by the queue's own factory but is not queued here; callers
    // queue it after attaching their callback.
    val request = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    request.readTimeout = 60 * 1000
    if (etag != null) {
        // Sending the stored etag makes the request conditional, so the server may answer without
        // a new body when nothing changed.
        request.setRequestHeader("If-None-Match", etag)
    }
    if (authorization != null) {
        request.setRequestHeader("Authorization", authorization)
    }
    return request
}

fun appConfigPath(bundleIdentifier: String, clientVersion: String, buildVersion: String, deviceType: String): String {
    val builder = StringBuilder("?bundle_identifier=")
    builder.append(bundleIdentifier)
    builder.append("&client_version=")
    builder.append(clientVersion)
    builder.append("&build_version=")
    builder.append(buildVersion)
    builder.append("&device_type=")
    builder.append(deviceType)
    return builder.toString()
}

fun previewAppConfigPath(bundleIdentifier: String, buildVersion: String, deviceType: String): String {
    val builder = StringBuilder("?preview_identifier=")
    builder.append(bundleIdentifier)
    builder.append("&build_version=")
    builder.append(buildVersion)
    builder.append("&device_type=")
    builder.append(deviceType)
    return builder.toString()
}

private fun appendPathToURL(url: String?, path: String): String {
    if (url == null || url.isEmpty()) {
        return "/$path"
    } else {
        return if (url[url.length - 1] == '/') {
            url + path
        } else {
            "$url/$path"
        }
    }
}

internal fun URLDownload.configureCallback(callback: DistributionServiceHelper.DistributionServiceCallback) {
    // Assigning the listener replaces any listener already set on the download, adapting its
    // completion to the service callback.
    this.listener = object : URLDownload.Listener {
        override fun onCompletion(urlDownload: URLDownload, success: Boolean, error: Exception?) {
            callback.onRequestFinished(urlDownload, success, error)
        }
    }
}

internal fun formatEndpoint(serverName: String?, contentEndpointTemplate: String): String? {

    var url = serverName
    if (serverName == null || !serverName.startsWith("http://") && !serverName.startsWith("https://")) {
        url = String.format(Locale.ENGLISH, contentEndpointTemplate, serverName)
    }

    return url
}
