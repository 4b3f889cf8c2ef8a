package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.util.Locale

fun configureUrlDownload(baseUrl: String, path: String, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    // The base URL and path are joined with a single slash; a result that cannot be parsed as a
    // URL throws IllegalStateException instead of returning null.
    val url = URLDownload.getUrlFromString(appendPathToURL(baseUrl, path)) ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(url, downloadQueue, etag, authorization)
}

fun configureUrlDownload(url: String, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    val u = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")
    return configureDownload(u, downloadQueue, etag, authorization)
}

/**
 * Downloads into memory with a 60 000 ms read timeout. An etag sends If-None-Match so the server
 * can answer that the content is unchanged.
 */
fun configureDownload(url: URL, downloadQueue: IUrlDownloadQueue, etag: String? = null, authorization: String? = null): URLDownload {
    val request = downloadQueue.urlDownloadFactory.downloadToMemory(url)
    request.readTimeout = 60 * 1000
    if (etag != null) {
        request.setRequestHeader("If-None-Match", etag)
    }
    if (authorization != null) {
        request.setRequestHeader("Authorization", authorization)
    }
    return request
}

/**
 * Builds only the query string. Values are appended as given, without URL encoding, so they must
 * already be safe in a query.
 */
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
