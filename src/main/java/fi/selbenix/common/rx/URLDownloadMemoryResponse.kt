/*
 * A holder for a finished memory download; make reads the status code, body bytes and etag from a
 * URLDownload into one value.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload

class URLDownloadMemoryResponse(val httpStatusCode: Int, val body: ByteArray, val etag: String?) {
    companion object {
        fun make(download: URLDownload): URLDownloadMemoryResponse =
            URLDownloadMemoryResponse(download.httpStatusCode, download.downloadedBytes, download.etag)
    }
}
