/*
 * Downloads an audiobook's cover and audio files through a UrlListDownload, moves each finished
 * file into the contents directory, and reports progress, success and failure to one Listener.
 * startDownload wires an anonymous UrlListDownload.Listener whose callbacks must run on the main
 * thread and are dropped once isCanceled is set. File moves and cleanup run on fileSystemExecutor,
 * and their results are posted back through mainThreadExecutor. stateOnDisk changes only in
 * loadState or after success. Because isCanceled is never reset, a canceled loader ignores every
 * later callback.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * downloadTempPath receives files while they download and is deleted after success;
 * contentsDirectory holds the moved files.
 */
internal class Loader constructor(
    private val downloadTempPath: File,
    internal val contentsDirectory: File,
    private val urlDownloadQueue: IUrlDownloadQueue,
    internal val mainThreadExecutor: Executor,
    private val fileSystemExecutor: Executor
) {
    /**
     * Set by cancel, including the cancel inside failed, and never cleared; every download
     * callback, succeeded and failed return early once it is true.
     */
    internal var isCanceled: Boolean = false

    /**
     * Every method is invoked on the main thread, either from an asserted main-thread download
     * callback or through mainThreadExecutor.
     */
    interface Listener {
        fun onProgress(downloadedFiles: Int, expectedFiles: Int, downloadedBytes: Long,
                       expectedBytes: Long, totalDownloadedBytes: Long, totalExpectedBytes: Long)

        fun onFileDownloaded(url: URL)
        fun onFileDidBecomeStreamable(url: URL)
        fun onSucceeded()
        fun onFailed(exception: Exception)
    }

    enum class StateOnDisk {
        UNDOWNLOADED,
        UNFINISHED_DOWNLOAD,
        DONE
    }

    /**
     * Non-null only between startDownload and cancel; startDownload asserts that it is null.
     */
    private var audiobookDownload: UrlListDownload? = null
    private var _stateOnDisk = StateOnDisk.UNDOWNLOADED
    var listener: Listener? = null

    val stateOnDisk: StateOnDisk
        get() { return _stateOnDisk }

    val downloadingUrl: URL?
        get() { return audiobookDownload?.downloadingUrl }

    /**
     * All progress fields stay at -1 until the first progress callback, then hold the latest
     * values it reported.
     */
    var filesDownloaded = -1
        private set
    var expectedFilesToDownload = -1
        private set
    var bytesDownloaded = -1L
        private set
    var expectedBytesToDownload = -1L
        private set
    var totalBytesDownloaded = -1L
        private set
    var totalExpectedBytes = -1L
        private set

    /**
     * Until this is called, stateOnDisk reports UNDOWNLOADED whatever is on disk.
     */
    fun loadState() {
        _stateOnDisk = stateFromDisk(
            archiveDownloadPath = downloadTempPath,
            extractionPath = contentsDirectory
        )
    }

    fun startDownload(
        coverUrl: URL,
        audioItems: List<ItemMetadata>,
        token: String?,
    ): Boolean {
        // Calling startDownload twice without cancel in between trips this assertion.
        Assertions.assertTrue(audiobookDownload == null)

        // A failure is just logged, and the download still starts.
        if (!downloadTempPath.exists() && !downloadTempPath.mkdirs()) {
            Log.error("Could not create download directory")
        }

        val audioUrls = audioItems.map { it.url }

        // The cover is queued first, ahead of the audio URLs in their given order.
        val download = UrlListDownload(
            downloadQueue = urlDownloadQueue,
            urls = listOf(coverUrl) + audioUrls,
            downloadPath = downloadTempPath,
            destinationPath = contentsDirectory,
            token = token
        )
        // The cover is not counted: with audio lengths 100 and 200, totalExpectedBytes is 300.
        totalExpectedBytes = audioItems.map { it.length }.sum()
        download.listener = object: UrlListDownload.Listener {
            override fun onAudiobookFileAlreadyExists(
                urlListDownload: UrlListDownload,
                url: URL,
                file: File
            ) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }
                // A file that is already present counts as downloaded without being moved.
                handleExistingFile(url)
            }

            override fun onAudiobookFileDownloadDidComplete(
                urlListDownload: UrlListDownload,
                url: URL,
                file: File
            ) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }

                handleCompletedFile(url, file)
            }

            override fun onAudiobookFileDidBecomeStreamable(urlListDownload: UrlListDownload, url: URL) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }

                listener?.onFileDidBecomeStreamable(url)
            }

            override fun onAudiobookDownloadDidComplete(
                urlListDownload: UrlListDownload
            ) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }

                // Success is reported only after the temporary directory has been removed on the
                // file-system executor.
                cleanUpCompletedDownload()
            }

            override fun onAudiobookDownloadDidFailWithError(
                urlListDownload: UrlListDownload,
                error: Exception
            ) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }

                failed(error)
            }

            override fun onAudiobookDownloadProgress(
                urlListDownload: UrlListDownload,
                downloadingFile: Int,
                totalFiles: Int,
                bytesOfFileReceived: Long,
                expectedFileContentLength: Long
            ) {
                Assertions.assertMainThread()
                if (isCanceled) {
                    return
                }
                filesDownloaded = downloadingFile
                expectedFilesToDownload = totalFiles
                bytesDownloaded = bytesOfFileReceived
                expectedBytesToDownload = expectedFileContentLength

                // Sums the lengths of the first downloadingFile - 1 audio items and adds the bytes
                // of the current file: with lengths 100, 200 and 300, downloadingFile 3 and 50
                // bytes received, this is 100 + 200 + 50 = 350.
                val totalDownloadedBytes = if (urlListDownload.downloadingUrl in audioUrls) {
                    audioItems.map { it.length }
                        .subList(0, downloadingFile - 1)
                        .sum() + bytesOfFileReceived
                } else {
                    // While a non-audio URL such as the cover is downloading, the running total
                    // keeps its previous value.
                    totalBytesDownloaded
                }
                totalBytesDownloaded = totalDownloadedBytes

                listener?.onProgress(
                    downloadedFiles = downloadingFile,
                    expectedFiles = totalFiles,
                    downloadedBytes = bytesOfFileReceived,
                    expectedBytes = expectedFileContentLength,
                    totalDownloadedBytes = totalDownloadedBytes,
                    totalExpectedBytes = totalExpectedBytes
                )
            }
        }
        // Assigned before the download starts, so that cancel, which may be called from any
        // callback, finds and detaches it.
        audiobookDownload = download
        download.startDownload()
        // Always returns true; failures surface later through onFailed.
        return true
    }

    fun cancel() {
        isCanceled = true
        // Detaches the listener first, then cancels, then drops the reference, so startDownload's
        // assertion would pass again.
        audiobookDownload?.listener = null
        audiobookDownload?.cancel()
        audiobookDownload = null
    }

    fun removeDownloadedAudiobook() {
        // A failed deletion is only logged.
        if (!Helpers.deleteDirectory(downloadTempPath)) {
            Log.error("Couldn't remove archive download at path \'${downloadTempPath}\'.")
        }
    }

    fun removeExtractedAudiobook() {
        if (!Helpers.deleteDirectory(contentsDirectory)) {
            Log.error("Couldn't remove extracted archive at path \'${contentsDirectory}\'.")
        }
    }

    private fun handleExistingFile(url: URL) {
        listener?.onFileDownloaded(url)
    }

    private fun handleCompletedFile(url: URL, file: File) {
        // Creates the contents directory if needed and moves the file into it under the same name,
        // off the main thread.
        fileSystemExecutor.execute {
            val destinationCreated = contentsDirectory.exists() || contentsDirectory.mkdirs()
            val moveSuccessful = file.renameTo(File(contentsDirectory, file.name))
            if (moveSuccessful && !isCanceled) {
                file.delete()
            }
            mainThreadExecutor.execute {
                // Both the directory and the move must succeed; otherwise the whole download fails
                // and is canceled.
                if (moveSuccessful && destinationCreated) {
                    listener?.onFileDownloaded(url)
                } else {
                    failed(Exception("Could not handle completed file"))
                }
            }
        }
    }

    private fun cleanUpCompletedDownload() {
        fileSystemExecutor.execute {
            // If the loader was canceled meanwhile, the temporary directory is kept, and the
            // posted succeeded call returns early.
            if (!isCanceled) {
                removeDownloadedAudiobook()
            }
            mainThreadExecutor.execute {
                succeeded()
            }
        }
    }

    private fun succeeded() {
        if (isCanceled) {
            return
        }

        _stateOnDisk = StateOnDisk.DONE

        listener?.onSucceeded()
    }

    private fun failed(exception: Exception) {
        if (isCanceled) {
            return
        }

        // Canceling first sets isCanceled, so a later failure or success is ignored and the
        // listener hears onFailed at most once.
        cancel()

        listener?.onFailed(exception)
    }

    // A leftover temporary download directory means the download was not finished.
    private fun stateFromDisk(archiveDownloadPath: File, extractionPath: File): StateOnDisk {
        val extractionDirectoryExists = extractionPath.exists() && extractionPath.isDirectory
        val archiveDownloadPathExists = archiveDownloadPath.exists() && archiveDownloadPath.isDirectory
        // Only a contents directory without a temporary directory counts as DONE. A path that
        // exists as a plain file counts as absent.
        return if (extractionDirectoryExists && archiveDownloadPathExists) {
            StateOnDisk.UNFINISHED_DOWNLOAD
        } else if (archiveDownloadPathExists) {
            StateOnDisk.UNFINISHED_DOWNLOAD
        } else if (extractionDirectoryExists) {
            StateOnDisk.DONE
        } else {
            StateOnDisk.UNDOWNLOADED
        }
    }
}
