/*
 * Downloads the library content feed to a local file using ETag-based requests, then refreshes
 * ratings, and reports the feed result to a caller-supplied callback. setUrl must run before
 * download, because it builds the lateinit EtagDownload that download uses. Control flows from
 * download to downloadRatingsIfNeeded to handleResponse, and each network step is replaced by a
 * FAILED result when no connection is available. The ETag persists in SharedPreferences, and
 * LibraryContentFeedHolder is the shared state that is reloaded when either download succeeds.
 */
package fi.selbenix.booklibraryui

import android.content.SharedPreferences

import fi.selbenix.booklibrary.feed.LibraryContentFeed
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.urldownload.URLDownload

import java.io.File
import java.net.URL

import nl.komponents.kovenant.ui.successUi

class LibraryContentFeedDownload(private val libraryContentFeedFile: File,
                                 private val downloadFactory: UrlDownloadFactory,
                                 private val downloadQueue: IUrlDownloadQueue,
                                 private val preferences: SharedPreferences,
                                 private val ratingsProvider: ProviderSingleWrapper<Optional<RatingsProvider>>,
                                 private val networkStateProvider: NetworkStateProvider) {
    /**
     * Assigned only in setUrl, so calling download before setUrl throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var download: EtagDownload

    fun setUrl(url: URL) {
        val urlDownload = downloadFactory.downloadToFile(url, libraryContentFeedFile)
        download = EtagDownload(urlDownload, downloadQueue)
    }

    fun download(completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Not downloading feed, no internet connection available." }
            // The feed is reported as FAILED without making a request, but control still passes
            // through the ratings step so completion is reached by the same path.
            downloadRatingsIfNeeded(EtagDownload.Result.FAILED, completion)
            return
        }

        download.download(object : EtagDownload.Delegate {
            override fun getEtag(): String? {
                // No ETag is offered while no feed is loaded, so the request cannot be answered as
                // unchanged when there is nothing in memory to keep.
                return if (LibraryContentFeedHolder.hasLibraryContentFeed) {
                    preferences.getString(PREF_FILE_CONTENT_FEED_ETAG, null)
                } else {
                    null
                }
            }

            override fun setEtag(value: String?) {
                preferences.edit().putString(PREF_FILE_CONTENT_FEED_ETAG, value).apply()
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                downloadRatingsIfNeeded(result, completion)
            }
        })
    }

    private fun downloadRatingsIfNeeded(feedDownloadResult: EtagDownload.Result, completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Not downloading ratings, no internet connection available." }
            handleResponse(feedDownloadResult, EtagDownload.Result.FAILED, completion)
            return
        }

        // If the wrapped provider is empty, refresh is never called and handleResponse gets a null
        // ratings result, which counts as not successful. Otherwise handleResponse runs on the UI
        // thread once the refresh succeeds.
        ratingsProvider.get { ratingsProvider ->
            ratingsProvider.value?.refresh()?.successUi { ratingsDownloadResult ->
                handleResponse(feedDownloadResult, ratingsDownloadResult, completion)
            } ?: handleResponse(feedDownloadResult, null, completion)
        }
    }

    internal fun handleResponse(feedDownloadResult: EtagDownload.Result, ratingsDownloadResult: EtagDownload.Result?, completion: (EtagDownload.Result) -> Unit) {
        // Either success triggers a feed reload. For example, if the feed FAILED and ratings
        // returned SUCCESS, the feed still reloads, but completion receives FAILED because only
        // the feed result is passed on.
        if (feedDownloadResult == EtagDownload.Result.SUCCESS || ratingsDownloadResult == EtagDownload.Result.SUCCESS) {

            // Invoke completion only after the feed has been applied, using a temporary
            // listener that removes itself once called.
            val listener = object : (LibraryContentFeed?) -> Unit {
                override fun invoke(libraryContentFeed: LibraryContentFeed?) {
                    completion(feedDownloadResult)
                    LibraryContentFeedHolder.removeListener(this)
                }
            }
            // Registered before libraryContentFeedUpdated so the listener is already in place when
            // that call notifies listeners.
            LibraryContentFeedHolder.addListener(listener)

            LibraryContentFeedHolder.libraryContentFeedUpdated()
        } else {
            completion(feedDownloadResult)
        }
    }

    private companion object {
        /**
         * Preference key under which the feed's ETag is kept across app restarts.
         */
        private const val PREF_FILE_CONTENT_FEED_ETAG = "almatalentkirjatappcontentfeedetag"
    }
}
