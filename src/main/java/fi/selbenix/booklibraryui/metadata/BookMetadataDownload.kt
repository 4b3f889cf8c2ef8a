/*
 * Downloads one item's metadata JSON into a given file, reusing a stored etag. download builds the
 * address by appending metadata and <guid>.json to the prefix, gets a file download from the
 * factory and wraps it in an EtagDownload run on the queue. The delegate hands over the
 * constructor's etag and forwards each new etag and the final result to the caller's two
 * callbacks.
 */
package fi.selbenix.booklibraryui.metadata

import android.net.Uri
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

class BookMetadataDownload(
        private val downloadQueue: IUrlDownloadQueue,
        private val downloadFactory: UrlDownloadFactory,
        private val prefixUrl: URL,
        private val guid: Guid,
        private val metadataFile: File,
        private val etag: String?
) {

    fun download(
            etagUpdate: (String?) -> Unit,
            metadataUpdateResult: (EtagDownload.Result) -> Unit
    ) {
        // Uri.Builder encodes and appends each segment, so a prefix path ending in /api gives
        // /api/metadata/<guid>.json, and any query on the prefix is kept.
        val downloadUri = Uri.parse(prefixUrl.toString())
                .buildUpon()
                .appendPath("metadata")
                .appendPath("$guid.json")
                .build()
        val downloadUrl = URL(downloadUri.toString())

        val urlDownload = downloadFactory.downloadToFile(downloadUrl, metadataFile)
        val etagDownload = EtagDownload(urlDownload, downloadQueue)
        etagDownload.download(object : EtagDownload.Delegate {
            override fun getEtag(): String? {
                return this@BookMetadataDownload.etag
            }

            // A null etag is passed through unchanged; the caller decides whether to store it.
            override fun setEtag(value: String?) {
                etagUpdate(value)
            }

            override fun onDownloadCompleted(
                    download: URLDownload,
                    result: EtagDownload.Result
            ) {
                metadataUpdateResult(result)
            }
        })
    }
}
