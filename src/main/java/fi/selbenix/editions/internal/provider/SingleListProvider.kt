/*
 * Keeps one feed's issues catalog in a local JSON file up to date, by either a full download or a
 * diff against the last stored issues hash. update picks the path: if IssuesHashStore holds a hash
 * for feedId it asks for a diff, otherwise for the full catalog with the stored ETag. Download
 * callbacks hand the response to backgroundExecutor, where the file, ETag and hash are written
 * together. Most diff failures clear both stored values and call update again, which then takes
 * the full path. The returned Single gives true when the file changed, false on 304, or an error.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Download a single list of issues from url, implements diff catalogs.
 */
internal class SingleListProvider(private val url: String,
                                  private val downloadQueue: IUrlDownloadQueue,
                                  private val issuesEtagStore: IssuesEtagStore,
                                  private val issuesHashStore: IssuesHashStore,
                                  private val backgroundExecutor: Executor,
                                  private val issuesOrgJsonFileFactory: ((feed: String) -> File?)
    ) : EditionsProvider {

    /**
     * Key for the ETag store, the hash store and the file factory; derived once from url by
     * urlToId.
     */
    private val feedId = urlToId(url)

    /**
     * The subject is returned at once and finished later from a download callback or the executor.
     */
    override fun update(): Single<Boolean> {
        val single = SingleSubject.create<Boolean>()
        update(single)
        return single
    }


    /**
     * The same subject travels through every retry. retryWithFullDownload clears the hash before
     * calling this, so a retry always takes the full branch, and the full path never retries, so
     * this cannot loop.
     */
    private fun update(single: SingleSubject<Boolean>) {

        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)
        if (issuesHash != null) {
            // there is previous content for this feed, try to download diff catalog
            // if response is not a diff json catalog, process it as a full response
            startDiffCatalogUpdate(issuesHash, single)
        } else {
            // we don't have a local cache for this feed, full download directly
            startFullCatalogUpdate(single)
        }
    }


    private fun startFullCatalogUpdate(single: SingleSubject<Boolean>) {

        // The stored ETag lets the server answer 304 when the catalog is unchanged.
        val urlDownload = configureUrlDownload(url, downloadQueue, issuesEtagStore.etagForFeedId(feedId), null)

        urlDownload.listener = object : URLDownload.Listener {
            override fun onCompletion(urlDownload: URLDownload, success: Boolean, error: Exception?) {
                // URLDownload counts only 2xx as success; a 304 is handled with the full download.
                if (success || urlDownload.httpStatusCode == 304) {
                    processFullDownload(urlDownload, single)
                } else {
                    single.onError(error)
                }
            }
        }

        downloadQueue.queueDownload(urlDownload)
    }


    private fun startDiffCatalogUpdate(issuesHash: String, single: SingleSubject<Boolean>) {

        // For a url ending in "feed/" and hash "abc" this gives "feed/diff/abc"; removeSuffix
        // avoids a double slash.
        val diffUrl: URL? = URLDownload.getUrlFromString(url.removeSuffix("/") + "/diff/" + issuesHash)
        if (diffUrl == null) {
            single.onError(Exception(""));
            return
        }

        val urlDownload = downloadQueue.getUrlDownloadFactory().downloadToMemory(diffUrl)
        // No ETag is sent here, so a 304 is not expected, and any non-2xx answer goes to
        // retryWithFullDownload.
        urlDownload.readTimeout = 60 * 1000

        urlDownload.listener = object : URLDownload.Listener {
            override fun onCompletion(urlDownload: URLDownload, success: Boolean, error: Exception?) {
                if (success) {
                    if (isDiffResponse(urlDownload)) {
                        processDiffDownload(urlDownload, single)
                    } else {
                        // not a diff response, handle it as a full catalog
                        processFullDownload(urlDownload, single)
                    }
                } else if (urlDownload.httpStatusCode != 0) {
                    // The diff endpoint answered with an error status: start over with the full
                    // catalog.
                    retryWithFullDownload(single)
                } else {
                    // A status code of 0 is treated as no HTTP answer at all and is reported as an
                    // error without retrying.
                    single.onError(error)
                }
            }
        }

        downloadQueue.queueDownload(urlDownload)
    }


    /**
     * Runs off the download callback because it writes to disk. A 304 with an empty body passes
     * the empty check and ends in onSuccess(false).
     */
    private fun processFullDownload(download: URLDownload, single: SingleSubject<Boolean>) {

        backgroundExecutor.execute(Runnable {

            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@Runnable
            }

            val statusCode = download.httpStatusCode
            val data = download.downloadedBytes

            // Clearing ETag and hash makes the next update an unconditional full download.
            if (data.isEmpty() && statusCode != 304) {
                issuesEtagStore.saveEtagForFeedId(feedId, null)
                issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                single.onError(Exception("download is empty"))
                return@Runnable
            }

            // Only 200 is saved; any other 2xx, such as 204, falls to the unexpected-status error.
            if (statusCode == 200) {

                // The stores are cleared so a later ETag request cannot get a 304 for a catalog
                // that is not on disk.
                val jsonFile: File = issuesOrgJsonFileFactory(feedId) ?: run {
                    single.onError(Exception("Unable to access issues json file for feed: $url"))
                    issuesEtagStore.saveEtagForFeedId(feedId, null)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    return@Runnable
                }

                // Taken from the body's "issues_hash"; if it is null, the next update does a full
                // download instead of a diff.
                val issuesHash = getIssuesHash(download)

                // ETag and hash are stored only after the file write succeeds, so they never
                // describe content that is not on disk.
                if (Helpers.saveBytesToDisk(jsonFile, data)) {
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                    single.onSuccess(true)
                } else {
                    single.onError(Exception("Unable to save issues json file for feed: $url"))
                    issuesEtagStore.saveEtagForFeedId(feedId, null)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                }
            } else if (statusCode == 304) {
                // 304 Not Modified; nothing to do
                single.onSuccess(false)
            } else {
                // Stores stay as they were for other status codes.
                single.onError(Exception("Unexpected status code from feed: $url"))
            }
        })
    }


    /**
     * After the cancel check, every failure in this method ends in retryWithFullDownload rather
     * than an error.
     */
    private fun processDiffDownload(download: URLDownload, single: SingleSubject<Boolean>) {

        backgroundExecutor.execute(Runnable {

            if (download.isCanceled) {
                single.onError(Exception("download cancelled"))
                return@Runnable
            }

            val statusCode = download.httpStatusCode
            if (statusCode != 200) {
                retryWithFullDownload(single)
                return@Runnable
            }

            val data = download.downloadedBytes
            if (data.isEmpty()) {
                retryWithFullDownload(single)
                return@Runnable
            }

            val json = download.responseAsUTF8String
            // A null result means the body could not be read as a diff.
            val catalogDiff = CatalogDiff.fromData(json)
            if (catalogDiff == null) {
                retryWithFullDownload(single)
                return@Runnable
            }

            // got a valid diff file
            val jsonFile: File = issuesOrgJsonFileFactory(feedId) ?: run {
                retryWithFullDownload(single)
                return@Runnable
            }

            // The diff is applied to the saved catalog, so without readable old content there is
            // nothing to build on.
            val oldContent: String = Helpers.loadStringFromDisk(jsonFile) ?: run {
                retryWithFullDownload(single)
                return@Runnable
            }

            // The result reports through success or error; either outcome finishes the subject.
            val applyDiff = applyDiffToCatalog(oldContent, catalogDiff)
            applyDiff.success { newContent ->
                // apply with success
                if (Helpers.saveStringToDisk(jsonFile, newContent)) {
                    // diff and disk write ok
                    issuesHashStore.saveIssuesHashForFeedId(feedId, catalogDiff.issuesHash)
                    // Storing the hash from the diff makes the next diff request start from the
                    // catalog just written.
                    issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                    single.onSuccess(true)
                    Log.debug("diff applied with success to $feedId")
                } else {
                    // could not write to disk?
                    retryWithFullDownload(single)
                }
            }.error { _ ->
                // could not apply content?
                retryWithFullDownload(single)
            }
        })
    }

    /**
     * Clear all diff related data, then try to download the catalog again.
     */
    private fun retryWithFullDownload(single: SingleSubject<Boolean>) {

        // Clearing the hash sends update to the full branch. Clearing the ETag makes the server
        // return a 200 body instead of a 304, since the local file may no longer match.
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)

        update(single)
    }


    /**
     * A body counts as a diff only when it has "issues_hash" and no "issues". For example,
     * {"issues_hash":"x"} gives true, {"issues":[],"issues_hash":"x"} gives false, and a parse
     * error is logged and gives false.
     */
    private fun isDiffResponse(urlDownload: URLDownload): Boolean {
        val body = urlDownload.downloadedBytes
        if (body.isEmpty()) return false

        try {
            val json = JSONObject(urlDownload.responseAsUTF8String)
            if (json.has("issues")) return false
            return json.has("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            return false
        }
    }


    /**
     * Returns the body's "issues_hash" string, or null for an empty body, a missing key or a parse
     * failure.
     */
    private fun getIssuesHash(urlDownload: URLDownload): String? {
        val body = urlDownload.downloadedBytes
        if (body.isEmpty()) return null

        try {
            val json = JSONObject(urlDownload.responseAsUTF8String)
            if (!json.has("issues_hash")) return null
            return json.getString("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }
}
