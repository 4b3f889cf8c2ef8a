/*
 * Describes one request. Only url is required; the method defaults to GET, and headers and timeout
 * default to null.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

data class URLDownloadRequest(
    val url: URL,
    val method: URLDownload.RequestMethod = URLDownload.RequestMethod.GET,
    val headers: Map<String, String>? = null,
    val timeoutInMilliseconds: Long? = null,
)
