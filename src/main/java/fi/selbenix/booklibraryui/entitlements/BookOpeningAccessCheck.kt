/*
 * Decides whether a book may be opened by asking a remote entitlement endpoint, and reports a
 * BookOpeningPolicy through a callback. Local checks run first and may answer synchronously. Only
 * when a paid book, a configured access URL, a token and a connection are all present is a
 * one-shot request built and queued. Its listener then maps the HTTP outcome to allow or to a
 * denial reason.
 */
package fi.selbenix.booklibraryui.entitlements

import android.net.Uri
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

internal class BookOpeningAccessCheck(
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val networkStateProvider: NetworkStateProvider
) {

    /**
     * Each path ends by invoking the completion, either before returning or later from the
     * download listener. Free books, a missing appconfig and a missing prefix URL all allow
     * opening, so they are checked before the token.
     */
    fun checkAccess(book: Book, token: String?, completion: (BookOpeningPolicy) -> Unit) {
        if (book.isFree) {
            completion.invoke(BookOpeningPolicy.ALLOW)
            return
        }

        val appconfig = AppconfigHolder.appconfig
        if (appconfig == null) {
            Log.debug { "No appconfig, allowing book to be opened." }
            completion.invoke(BookOpeningPolicy.ALLOW)
            return
        }

        // Any kind other than MediaKind.BOOK reads the album prefix instead of the book prefix.
        val bookAccessPrefixUrl = if (book.kind == MediaKind.BOOK) appconfig.bookAccessPrefixUrl else appconfig.albumAccessPrefixUrl
        if (bookAccessPrefixUrl == null) {
            Log.debug { "No book access URL configured, allowing book to be opened." }
            completion.invoke(BookOpeningPolicy.ALLOW)
            return
        }

        if (token == null) {
            Log.debug { "No bearer token given, denying book opening." }
            completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_TOKEN))
            return
        }

        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "No internet connection available, denying with network error." }
            completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR))
            return
        }

        // appendPath encodes the guid and adds it as one last path segment after the prefix's
        // existing path.
        val entitlementCheckUrl = URL(
            Uri.parse(bookAccessPrefixUrl.toString())
                .buildUpon()
                .appendPath(book.guid.toString())
                .build()
                .toString()
        )

        performDownload(entitlementCheckUrl, token, completion)
    }

    private fun performDownload(url: URL, token: String, completion: (BookOpeningPolicy) -> Unit) {
        val entitlementCheckDownload = downloadFactory.downloadToMemory(url)
        // No retries, plus the same 5000 ms limit for connecting and for reading, bound how long
        // the caller waits for an answer.
        entitlementCheckDownload.maxRetryCount = 0
        entitlementCheckDownload.bearerToken = token
        entitlementCheckDownload.setConnectTimeout(OPEN_BOOK_NETWORK_TIMEOUT_MS)
        entitlementCheckDownload.setReadTimeout(OPEN_BOOK_NETWORK_TIMEOUT_MS)
        entitlementCheckDownload.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, error: Exception?) {
                // A 4xx also comes as a failure; it is told apart by its status below.
                if (!success && download.httpStatusCode / 100 != 4) {
                    Log.debug { "Network error, denying access to book." }
                    completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NETWORK_ERROR))
                } else if (download.httpStatusCode == HTTP_401_UNAUTHORIZED) {
                    Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                    completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ACCESS))
                } else if (download.httpStatusCode == HTTP_403_FORBIDDEN) {
                    Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                    completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ENTITLEMENTS))
                } else if (download.httpStatusCode / 100 == 4) {
                    Log.debug { "No access to book, HTTP status ${download.httpStatusCode}" }
                    completion.invoke(BookOpeningPolicy.deny(BookOpeningPolicy.DenialReason.NO_ACCESS))
                } else {
                    // Reached for any successful download whose status is not 4xx, so a 200 allows
                    // opening.
                    Log.debug { "Allowing access to book, HTTP status ${download.httpStatusCode}" }
                    completion.invoke(BookOpeningPolicy.ALLOW)
                }
            }
        })
        downloadQueue.queueDownload(entitlementCheckDownload)
    }

    companion object {
        private const val HTTP_401_UNAUTHORIZED = 401
        private const val HTTP_403_FORBIDDEN = 403
        private const val OPEN_BOOK_NETWORK_TIMEOUT_MS = 5000 // ms
    }
}
