/*
 * Part of the stand-in for the e-book reader engine (see Library.kt): one book in its folder. The
 * file at the download URL is kept as it comes (the engine would decrypt it with the key and iv).
 */
package fi.selbenix.books

import android.content.Context
import android.content.Intent
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import org.json.JSONObject
import java.io.File
import java.net.URL

class Book internal constructor(val guid: Guid, internal val directory: File, private val downloadQueue: IUrlDownloadQueue) {
    interface Listener {
        fun onChangedDiskState()
        fun onChangedPresentationState()
        fun onChangedLoadingState()
        fun onSucceededLoading()
        fun onStoppedLoading()
        fun onFailedLoading(exception: Exception)
    }

    enum class DiskState {
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADED
    }

    enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE
    }

    data class LoadingState(val bytesDownloaded: Long, val expectedByteLength: Long)

    internal val file = File(directory, "book.epub")
    private val partialFile = File(directory, "book.epub.download")
    private val metadataFile = File(directory, "metadata.json")
    private var listener: Listener? = null
    private var download: URLDownload? = null
    private var metadata: JSONObject? = Helpers.loadJsonObject(metadataFile)

    val version: Int?
        get() = metadata?.optInt("version")

    val diskState: DiskState
        get() = when {
            file.isFile -> DiskState.DOWNLOADED
            metadata != null -> DiskState.PARTIALLY_DOWNLOADED
            else -> DiskState.UNDOWNLOADED
        }

    val presentationState: PresentationState
        get() = if (file.isFile) PresentationState.PRESENTABLE else PresentationState.NOT_PRESENTABLE

    /**
     * Null while nothing is loading.
     */
    var loadingState: LoadingState? = null
        private set

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun startDownload(url: URL, version: Int, key: String, iv: String) {
        val wasUndownloaded = diskState == DiskState.UNDOWNLOADED
        val metadata = JSONObject().put("url", url.toString()).put("version", version)
        this.metadata = metadata
        Helpers.saveStringToDisk(metadataFile, metadata.toString())
        if (wasUndownloaded) listener?.onChangedDiskState()
        download(url)
    }

    /**
     * Goes on from the bytes already on disk.
     */
    fun continueDownload(key: String, iv: String) {
        val url = metadata?.optString("url")?.takeIf { it.isNotEmpty() }
        if (url == null) {
            listener?.onFailedLoading(IllegalStateException("No download of $guid to continue"))
            return
        }
        download(URL(url))
    }

    fun stopLoading() {
        val download = download ?: return
        download.listener = null
        download.cancel()
        this.download = null
        loadingState = null
        listener?.onChangedLoadingState()
        listener?.onStoppedLoading()
    }

    /**
     * Null until the book has been downloaded.
     */
    fun intentForReadingActivity(context: Context): Intent? {
        if (diskState != DiskState.DOWNLOADED) return null
        return Intent(context, ReaderActivity::class.java).putExtra(ReaderActivity.EXTRA_GUID, guid.toString())
    }

    private fun download(url: URL) {
        if (download != null) return
        val download = URLDownload(url, partialFile)
        download.listener = object : URLDownload.Listener {
            override fun onDownloadProgress(download: URLDownload) {
                loadingState = LoadingState(download.receivedTotalLength, download.expectedTotalContentLength)
                listener?.onChangedLoadingState()
            }

            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                this@Book.download = null
                loadingState = null
                listener?.onChangedLoadingState()
                if (success && partialFile.renameTo(file)) {
                    listener?.onChangedDiskState()
                    listener?.onChangedPresentationState()
                    listener?.onSucceededLoading()
                } else {
                    listener?.onFailedLoading(e ?: Exception("Could not download $guid from $url"))
                }
            }
        }
        this.download = download
        loadingState = LoadingState(partialFile.length(), -1)
        listener?.onChangedLoadingState()
        downloadQueue.queueDownload(download)
    }
}
