/*
 * Builds in-memory downloads for the sync endpoints. Each URL is formed from baseURL on every
 * call, so a changed baseURL applies to every later request. post sets the method, the JSON
 * content type and, when one is given, a UTF-8 body. registerUser sends no body.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Builds the position sync requests under baseURL: POST users, POST devices, GET
 * users/<user key>/positions and POST positions.
 */
internal class NetworkingDownloadFactory(var baseURL: URL, private val factory: UrlDownloadFactory) {

    fun registerUser(): URLDownload = post("users", null)

    fun registerDevice(json: String): URLDownload = post("devices", json)

    /**
     * With an ETag from an earlier read, an unchanged list is answered with 304.
     */
    fun remotePositions(userKey: String, etag: String?): URLDownload =
        factory.downloadToMemory(url("users/$userKey/positions")).apply {
            // If-None-Match is set only when an ETag is given, so the first read is a plain GET.
            etag?.let { setRequestHeader("If-None-Match", it) }
        }

    fun uploadPosition(json: String): URLDownload = post("positions", json)

    private fun post(path: String, json: String?): URLDownload =
        factory.downloadToMemory(url(path)).apply {
            requestMethod = URLDownload.RequestMethod.POST
            setContentType("application/json")
            json?.let { bytesToUpload = it.toByteArray(Charsets.UTF_8) }
        }

    /**
     * Trimming avoids a double slash: a base ending in "/api/" with the path "users" gives
     * "…/api/users", not "…/api//users".
     */
    private fun url(path: String) = URL("${baseURL.toString().trimEnd('/')}/$path")
}
