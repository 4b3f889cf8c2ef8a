/*
 * Serves cached item metadata and refreshes it from the server, with disk work on the background
 * executor and callbacks delivered through the main executor. Each guid maps to <guid>.json and
 * <guid>.etag in cacheDir. metadata first reads and reports the cached copy, and reads the etag
 * only if that copy parsed. It then starts a BookMetadataDownload on the main executor. A reported
 * etag is written to disk, and after a successful download the fresh file is parsed and reported
 * again.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.Gson
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

class BookMetadataProvider(
        private val bookPrefixUrl: URL,
        private val albumPrefixUrl: URL?,
        private val cacheDir: File,
        private val mainExecutor: Executor,
        private val backgroundExecutor: Executor,
        private val downloadQueue: IUrlDownloadQueue,
        private val downloadFactory: UrlDownloadFactory
) {
    /**
     * Directory creation is only queued here, so it precedes later disk work only if the
     * background executor runs tasks in order.
     */
    init {
        backgroundExecutor.execute {
            if (cacheDir.exists() == false) {
                cacheDir.mkdirs()
            }
        }
    }

    private val gson: Gson = GsonProvider.defaultGson

    fun localMetadata(guid: Guid, localMetadata: (BookMetadata?) -> Unit) {
        backgroundExecutor.execute {
            Log.debug { "Loading cached metadata if it exists." }
            loadMetadataFromDisk(guid, localMetadata)
        }
    }

    fun metadata(
            guid: Guid,
            kind: MediaKind,
            cachedMetadata: (BookMetadata?) -> Unit,
            updatedMetadata: (BookMetadata?) -> Unit
    ) {
        backgroundExecutor.execute {
            Log.debug { "Loading cached metadata if it exists." }
            // The etag is read only when the cached JSON parsed; otherwise the download gets a
            // null etag, so an etag file left without valid JSON is ignored.
            val currentEntryEtag = if (loadMetadataFromDisk(guid, cachedMetadata)) {
                Helpers.loadStringFromDisk(metadataEtagFile(guid))
            } else {
                Log.debug { "No cached metadata, not loading etag." }
                null
            }
            mainExecutor.execute { startMetadataDownload(guid, kind, currentEntryEtag, updatedMetadata) }
        }
    }

    /**
     * Guids are collected on the calling thread; File.delete returns false for a missing file, so
     * absent entries are skipped quietly.
     */
    fun removeCachedEntries(entriesToDelete: List<BookLibraryEntry>) {
        val guids = entriesToDelete.map { it.guid }
        backgroundExecutor.execute {
            guids.forEach {
                val metadataFile = metadataFile(it)
                val etagFile = metadataEtagFile(it)
                metadataFile.delete()
                etagFile.delete()
            }
        }
    }

    /**
     * If the file is missing, returns false without calling metadataUpdate. If it exists but fails
     * to parse, the error is logged, null is posted to metadataUpdate and false is returned.
     */
    internal fun loadMetadataFromDisk(guid: Guid, metadataUpdate: (BookMetadata?) -> Unit): Boolean {
        val metadataJson = Helpers.loadStringFromDisk(metadataFile(guid))
                ?: return false

        val metadata = try {
            val response = gson.fromJson(metadataJson, BookMetadataResponse::class.java)
            response.metadata
        } catch (e: Exception) {
            Log.error(e)
            null
        }

        mainExecutor.execute {
            metadataUpdate(metadata)
        }

        return metadata != null
    }

    internal fun startMetadataDownload(
            guid: Guid,
            kind: MediaKind,
            currentEntryEtag: String?,
            updatedMetadata: (BookMetadata?) -> Unit
    ) {
        Log.debug { "Starting metadata download." }

        metadataDownload(guid, kind, currentEntryEtag).download(
                { etag ->
                    if (etag != null) {
                        backgroundExecutor.execute {
                            Helpers.saveStringToDisk(metadataEtagFile(guid), etag)
                        }
                    }
                },
                { result ->
                    if (result == EtagDownload.Result.SUCCESS) {
                        backgroundExecutor.execute {
                            loadMetadataFromDisk(guid, updatedMetadata)
                        }
                    } else {
                        // Any result other than SUCCESS reports null directly, on whichever thread
                        // delivered the result, and leaves the cache files as they are.
                        updatedMetadata(null)
                    }
                }
        )
    }

    private fun metadataDownload(guid: Guid, kind: MediaKind, etag: String?): BookMetadataDownload {
        // Albums fall back to the book prefix when no album prefix is configured.
        val prefixUrl = if (kind == MediaKind.BOOK) bookPrefixUrl else (albumPrefixUrl ?: bookPrefixUrl)
        val metadataFile = metadataFile(guid)
        return BookMetadataDownload(downloadQueue, downloadFactory, prefixUrl, guid, metadataFile, etag)
    }

    private fun metadataFile(guid: Guid): File {
        return File(cacheDir, "$guid.json")
    }

    internal fun metadataEtagFile(guid: Guid): File {
        return File(cacheDir, "$guid.etag")
    }
}
