/*
 * Keeps rating summaries and the user's own ratings in memory, loading them from the two feed
 * files and refreshing them through RatingsDownload. Construction starts a background read of the
 * cached files. refresh hands its download to cachedRatingsLoaded, which the first finished read
 * sets, and a successful download triggers another read before the promise resolves. Parsing runs
 * on backgroundExecutor, and all changes to the in-memory state happen on mainExecutor. A posted
 * rating goes through RatingUpload, then updates memory, notifies library listeners and refreshes.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.FileProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider
import java.net.URL
import java.util.concurrent.Executor
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.successUi

class RatingsProvider(
    context: Context,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    private val tokenProvider: TokenProvider,
    internal val gson: Gson,
    private val backgroundExecutor: Executor,
    internal val mainExecutor: Executor,
    private val bookLibraryHolder: BookLibraryHolder,
) {
    private val cachedRatingsLoaded: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
    private var ratingsSummaries: RatingsSummariesResponse? = null
    private var userRatings: Map<Guid, Int>? = null
    /**
     * A new token is made for each download. clearUserRatings sets it to true so that the reload
     * after that download throws away the user ratings it read.
     */
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null

    private val ratingsFeedFile = FileProvider.ratingsFeedFile(context, context.filesDir)

    private val userRatingsFeedFile = FileProvider.userRatingsFeedFile(context, context.filesDir)

    private val ratingsDownload: RatingsDownload

    private val ratingUpload: RatingUpload

    init {
        ratingsDownload = RatingsDownload(ratingsFeedFile, userRatingsFeedFile, downloadFactory, downloadQueue, preferences)
        ratingUpload = RatingUpload(downloadFactory, downloadQueue, tokenProvider)

        loadCachedSummaries()
    }

    /**
     * Returns a Rating when either part exists. For example, a book with a summary that the user
     * never rated gives Rating(summary, null). Returns null only when both parts are missing.
     */
    fun rating(guid: Guid): Rating? {
        val summary = ratingsSummaries?.summaries?.get(guid)
        val userRating = userRatings?.get(guid)

        return if (summary != null || userRating != null) {
            Rating(summary, userRating)
        } else {
            null
        }
    }

    fun setPrefixUrl(prefixUrl: URL) {
        ratingsDownload.setPrefixUrl(prefixUrl)
        ratingUpload.setPrefixUrl(prefixUrl)
    }

    fun refresh(): Promise<EtagDownload.Result, Unit> {
        val deferred = deferred<EtagDownload.Result, Unit>()

        cachedRatingsLoaded.get {
            downloadRatingsSummaries(deferred)
        }

        return deferred.promise
    }

    fun clearUserRatings() {
        cancelToken?.set(true)

        userRatings = null

        backgroundExecutor.execute {
            userRatingsFeedFile.delete()
        }
    }

    fun postRating(guid: Guid, rating: Int): Promise<Unit, Unit> {
        return ratingUpload.sendRating(guid, rating).successUi {
            updateInMemoryRating(guid, rating)

            refreshRatingsWithLibraryUpdate()
        }
    }

    private fun updateInMemoryRating(guid: Guid, rating: Int) {
        // If no user ratings are loaded, the map stays null, and the new rating appears only after
        // the refresh below rereads the feed.
        val updatedRatings = userRatings?.toMutableMap()
        updatedRatings?.put(guid, rating)
        userRatings = updatedRatings

        this.bookLibraryHolder.bookLibrary?.also(this.bookLibraryHolder::notifyListenersOnLibraryUpdated)
    }

    private fun refreshRatingsWithLibraryUpdate() {
        // Listeners already heard about the local change, so they are notified again only when a
        // download succeeded and was reread.
        refresh().successUi {
            if (it == EtagDownload.Result.SUCCESS) {
                this.bookLibraryHolder.bookLibrary?.also(this.bookLibraryHolder::notifyListenersOnLibraryUpdated)
            }
        }
    }

    private fun downloadRatingsSummaries(deferred: Deferred<EtagDownload.Result, Unit>) {
        cancelToken = ProviderSingleWrapper()

        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.USER_RATINGS_GET) { token ->
            ratingsDownload.download(ratingsSummaries != null, userRatings != null, token) { downloadResult ->
                if (downloadResult == EtagDownload.Result.SUCCESS) {
                    // On SUCCESS the files are reread first, so the promise resolves only after
                    // the new data is in memory; any other result resolves at once.
                    loadCachedSummaries(deferred, downloadResult)
                } else {
                    deferred.resolve(downloadResult)
                }
            }
        }
    }

    /**
     * Both arguments default to null for the call from init, which has no promise to resolve.
     */
    private fun loadCachedSummaries(deferred: Deferred<EtagDownload.Result, Unit>? = null, downloadResult: EtagDownload.Result? = null) {
        backgroundExecutor.execute {
            val ratingsJson = Helpers.loadStringFromDisk(ratingsFeedFile)
            // Any exception from Gson yields null, and a null result leaves the previous in-memory
            // value untouched.
            val parsedRatingsSummaries: RatingsSummariesResponse? = try {
                gson.fromJson(ratingsJson, RatingsSummariesResponse::class.java)
            } catch (e: Exception) {
                null
            }
            val userRatingsJson = Helpers.loadStringFromDisk(userRatingsFeedFile)
            val parsedUserRatings: UserRatingsResponse? = try {
                gson.fromJson(userRatingsJson, UserRatingsResponse::class.java)
            } catch (e: Exception) {
                null
            }

            mainExecutor.execute {
                parsedRatingsSummaries?.also { ratingsSummaries = it }

                // The token is used and cleared before clearUserRatings runs again. That call
                // therefore sets no token; it only drops the in-memory map and deletes the user
                // feed file again.
                val clearUserRatings = cancelToken?.get() ?: false
                cancelToken = null
                if (clearUserRatings) {
                    clearUserRatings()
                } else {
                    parsedUserRatings?.also { userRatings = it.ratings }
                }

                // Set only once, by the first read to finish.
                if (!cachedRatingsLoaded.isSet) {
                    cachedRatingsLoaded.set(true)
                }

                // resolve with the result of the download that triggered this reload, if any
                downloadResult?.also { deferred?.resolve(it) }
            }
        }
    }
}
