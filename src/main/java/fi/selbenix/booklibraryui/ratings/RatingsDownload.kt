/*
 * Downloads two rating feeds to files, a summaries feed and a per-user feed, with both URLs built
 * from one prefix, and merges their outcomes into one result. setPrefixUrl must run first because
 * it creates the download objects; until then download starts nothing and never calls its
 * completion. Each feed keeps its etag in SharedPreferences under its own key. Both completion
 * callbacks feed the same merging step, which reports only once both results are known.
 */
package fi.selbenix.booklibraryui.ratings

import android.content.SharedPreferences
import android.net.Uri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

class RatingsDownload(
    private val ratingsFeedFile: File,
    private val userRatingsFeedFile: File,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences
) {
    private var ratingsDownload: EtagDownload? = null
    /**
     * The raw user download is kept beside its etag wrapper so that a bearer token can be set on
     * it before each run.
     */
    private var userRatingsDownload: URLDownload? = null
    private var userRatingsEtagDownload: EtagDownload? = null

    fun setPrefixUrl(prefixUrl: URL) {
        // appendPath adds an encoded path segment, so a prefix path such as /ratings becomes
        // /ratings/summaries.
        val summariesUrl = Uri.parse(prefixUrl.toString()).buildUpon().appendPath("summaries").build()
        val ratingsDownload = downloadFactory.downloadToFile(URL(summariesUrl.toString()), ratingsFeedFile)
        this.ratingsDownload = EtagDownload(ratingsDownload, downloadQueue)

        val byUserUrl = Uri.parse(prefixUrl.toString()).buildUpon().appendPath("by-user").build()
        val userRatingsDownload = downloadFactory.downloadToFile(URL(byUserUrl.toString()), userRatingsFeedFile)
        this.userRatingsDownload = userRatingsDownload

        this.userRatingsEtagDownload = EtagDownload(userRatingsDownload, downloadQueue)
    }

    fun download(useRatingsEtag: Boolean, useUserRatingsEtag: Boolean, token: String?, completion: (EtagDownload.Result) -> Unit) {
        val preferences = preferences
        var ratingsResult: EtagDownload.Result? = null
        // Without a token the user feed is never fetched, so its result starts as FAILED and the
        // summaries result alone decides the outcome.
        var userRatingsResult: EtagDownload.Result? = if (token == null) EtagDownload.Result.FAILED else null

        ratingsDownload?.download(object : EtagDownload.Delegate {
            // When the caller opts out, no stored etag is offered, but setEtag still records
            // whatever the new download hands back.
            override fun getEtag(): String? = if (useRatingsEtag) preferences.getString(KEY_RATINGS_FEED_ETAG, null) else null

            override fun setEtag(value: String?) {
                preferences.edit().putString(KEY_RATINGS_FEED_ETAG, value).apply()
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                ratingsResult = result
                checkResults(result, userRatingsResult, completion)
            }
        })

        if (token != null) {
            userRatingsDownload?.setBearerToken(token)
            userRatingsEtagDownload?.download(object : EtagDownload.Delegate {
                override fun getEtag(): String? = if (useUserRatingsEtag) preferences.getString(KEY_USER_RATINGS_FEED_ETAG, null) else null

                override fun setEtag(value: String?) {
                    preferences.edit().putString(KEY_USER_RATINGS_FEED_ETAG, value).apply()
                }

                override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                    userRatingsResult = result
                    checkResults(ratingsResult, userRatingsResult, completion)
                }
            })
        }
    }

    /**
     * Returns silently until both results exist; after that SUCCESS wins over NOT_MODIFIED, which
     * wins over FAILED. For example, summaries NOT_MODIFIED plus user FAILED completes with
     * NOT_MODIFIED, and summaries FAILED plus user SUCCESS completes with SUCCESS.
     */
    private fun checkResults(ratingsResult: EtagDownload.Result?, userRatingsResult: EtagDownload.Result?, completion: (EtagDownload.Result) -> Unit) {
        when {
            ratingsResult == null || userRatingsResult == null -> return
            ratingsResult == EtagDownload.Result.SUCCESS || userRatingsResult == EtagDownload.Result.SUCCESS ->
                completion(EtagDownload.Result.SUCCESS)
            ratingsResult == EtagDownload.Result.NOT_MODIFIED || userRatingsResult == EtagDownload.Result.NOT_MODIFIED ->
                completion(EtagDownload.Result.NOT_MODIFIED)
            else -> completion(EtagDownload.Result.FAILED)
        }
    }

    companion object {
        /**
         * SharedPreferences keys that hold the last etag of each feed.
         */
        const val KEY_RATINGS_FEED_ETAG = "booklibraryuiratingsfeedetag"
        const val KEY_USER_RATINGS_FEED_ETAG = "booklibraryuiuserratingsfeedetag"
    }
}
