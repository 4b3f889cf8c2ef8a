/*
 * Downloads and parses one book's DownloadInfo JSON, either as a plain queued download or through
 * TokenProviderDownload with a bearer token. Both paths end in onInfo, which parses the body with
 * Gson, or in failureReason, which maps the HTTP status to a FailureReason. The listener then
 * hears onDownloadCompleted or onDownloadFailed.
 */
package fi.selbenix.booklibrary.download

import android.net.Uri
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.feed.DownloadInfo
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

/**
 * Fetches the download info of one book, "<book or album prefix>/<guid>.json". A freely available
 * book is asked for without a token; any other with a bearer token asked for a book download.
 */
class BookDownloadInfoDownload(private val requirements: BookDownload.DownloadRequirements) {

    interface Listener {
        /**
         * token is the one the info was fetched with, null for a freely available book.
         */
        fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?)
        fun onDownloadFailed(failureReason: FailureReason)
    }

    fun downloadInfoForGuid(guid: Guid, kind: MediaKind, isFreelyAvailable: Boolean, listener: Listener) {
        // Albums fall back to the book prefix when no album prefix is configured.
        val prefixUrl = if (kind == MediaKind.ALBUM) requirements.albumPrefixUrl ?: requirements.bookPrefixUrl else requirements.bookPrefixUrl
        // appendPath adds the file name as a new, encoded path segment, so any path already in the
        // prefix is kept.
        val url = URL(Uri.parse(prefixUrl.toString()).buildUpon().appendPath("$guid.json").build().toString())
        // The last download made, so a failure can be told apart by its HTTP status.
        var download: URLDownload? = null
        // Every download made through this lambda is stored in download, so the failure handler
        // reads the status of the last attempt.
        val provideDownload = { requirements.downloadFactory.downloadToMemory(url).also { download = it } }

        if (isFreelyAvailable) {
            val freeDownload = provideDownload()
            freeDownload.setListener { completed, success, _ ->
                if (success) onInfo(completed, null, listener) else listener.onDownloadFailed(failureReason(completed.httpStatusCode))
            }
            // Queued without a token. The listener set above decides the outcome by the download's
            // own success flag.
            requirements.downloadQueue.queueDownload(freeDownload)
        } else {
            // perform asks this lambda for the download. On success, the completed download
            // carries the bearer token it was made with.
            TokenProviderDownload(requirements.tokenProvider, requirements.downloadQueue)
                .perform(provideDownload, TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD)
                .successUi { onInfo(it, it.bearerToken, listener) }
                // No download made means that no token was given.
                .failUi { listener.onDownloadFailed(download?.let { failureReason(it.httpStatusCode) } ?: FailureReason.NO_ACCESS) }
        }
    }

    /**
     * A parse exception is logged, and it is reported as MISSING_METADATA, just like a body that
     * Gson maps to null.
     */
    private fun onInfo(download: URLDownload, token: String?, listener: Listener) {
        val downloadInfo = try {
            GsonProvider.defaultGson.fromJson(download.responseAsUTF8String, DownloadInfo::class.java)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
        if (downloadInfo != null) listener.onDownloadCompleted(downloadInfo, token) else listener.onDownloadFailed(FailureReason.MISSING_METADATA)
    }

    /**
     * A status of 0 means that no answer came.
     */
    private fun failureReason(httpStatusCode: Int) = when {
        // For example, 403 gives NO_ENTITLEMENTS, 404 gives NOT_FOUND, 401 gives NO_ACCESS because
        // 401 / 100 is 4, and 500 gives OTHER. The 403 and 404 checks must come before the 4xx
        // range check or they would never be reached.
        httpStatusCode == 0 -> FailureReason.NETWORK
        httpStatusCode == 403 -> FailureReason.NO_ENTITLEMENTS
        httpStatusCode == 404 -> FailureReason.NOT_FOUND
        httpStatusCode / 100 == 4 -> FailureReason.NO_ACCESS
        else -> FailureReason.OTHER
    }
}
