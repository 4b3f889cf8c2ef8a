/*
 * Downloads one library item, which is an epub, an audiobook or an edition, and reports its
 * progress through a single Listener. For an epub or audiobook, it first fetches DownloadInfo
 * through BookDownloadInfoDownload. If the stored version differs from the fetched one, the
 * caller's onVersionUpdated supplies a replacement object. It then attaches a per-book listener
 * that forwards loading events, and starts, resumes or immediately completes the download based on
 * disk state. For an edition, the download goes through editionPresenter, with one retry after a
 * feed refresh. The isCancelled, downloadingEdition and editionLoadingState fields are shared
 * between these asynchronous callbacks and cancel().
 */
package fi.selbenix.booklibrary.download

import fi.selbenix.audiobooks.Audiobook
import fi.selbenix.audiobooks.ItemMetadata
import fi.selbenix.booklibrary.Edition
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.feed.DownloadInfo
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.books.Book
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Log.LogMessage
import fi.selbenix.common.RAssert
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.Editions
import java.net.URL
import java.util.UUID

/**
 * The constructor's optional objects choose the download path. The init block rejects combinations
 * that do not fit the one-path rule, and startDownload runs the path of every object that is set.
 */
class BookDownload(
    private val guid: Guid,
    private val kind: MediaKind,
    private val downloadRequirements: DownloadRequirements,
    private val isFreelyAvailable: Boolean,
    private var epub: Book? = null,
    private var audiobook: Audiobook? = null,
    private var edition: Edition? = null,
    private var editions: Editions? = null,
    private val listener: Listener,
) {
    /**
     * Holds the handle for the running edition download, so that cancel() can stop it. It is set
     * when editionPresenter accepts the request and cleared on success, failure or cancel.
     */
    private var downloadingEdition: Cancelable? = null
    /**
     * Exposes edition progress to readers of this object. It is null when no edition download is
     * running, gets a fresh state on will-start, and is replaced on every progress callback.
     */
    var editionLoadingState: Edition.LoadingState? = null
        private set

    /**
     * Checked by the info callbacks and the feed-refresh retry so that results arriving after
     * cancel() are dropped. It is never reset, so a cancelled instance stays cancelled.
     */
    private var isCancelled = false

    /**
     * One instance is shared by every BookDownloadInfoDownload this class creates for fetching
     * download info.
     */
    data class DownloadRequirements(
        val bookPrefixUrl: URL,
        val albumPrefixUrl: URL?,
        val downloadFactory: UrlDownloadFactory,
        val downloadQueue: IUrlDownloadQueue,
        val tokenProvider: TokenProvider,
    )

    interface Listener {
        /**
         * Called when download has started
         */
        fun onDownloadDidStart(book: Any)

        /**
         * Called when download will start
         */
        fun onDownloadWillStart()

        /**
         * Called when download has been completed.
         */
        fun onDownloadCompleted()

        /**
         * Called when the download has been stopped
         */
        fun onDownloadStopped()

        /**
         * @param failureReason [FailureReason]
         * Called when the download failed.
         */
        fun onDownloadFailed(failureReason: FailureReason)
        /**
         * Called when the presentation state of the book has changed.
         */
        fun onChangedPresentationState()

        /**
         * Called when the download progress for this book should be updated.
         */
        fun onDownloadProgress()

        /**
         * Returns the replacement for an outdated book. The caller casts the result to Book or
         * Audiobook, so a return of null or of another type throws inside the info callback.
         */
        fun onVersionUpdated(book: Any): Any?
    }

    init {
        // Passes for edition+editions alone, because true xor (false xor false) is true. It also
        // passes for epub alone, because false xor (true xor false) is true. Edition+editions+epub
        // fails, because true xor true is false, and the constructor throws IllegalStateException.
        check((edition != null && editions != null) xor ((epub != null) xor (audiobook != null)))
    }

    /**
     * Nothing here guards against a second call or a call after cancel(). Each call issues new
     * requests.
     */
    fun startDownload() {
        epub?.let { startDownloadingEpub(guid, kind, it, listener) }
        audiobook?.let { startDownloadingAudiobook(guid, kind, it, listener) }
        edition?.let { startDownloadingEdition(it, listener) }
    }

    private fun startDownloadingEpub(guid: Guid, kind: MediaKind, epub: Book, listener: Listener) {
        // A new info downloader is created on each call, so concurrent calls do not share request
        // state.
        val bookDownloadInfoDownload = BookDownloadInfoDownload(downloadRequirements)

        val infoListener: BookDownloadInfoDownload.Listener = object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                // A cancelled download drops the fetched info without any callback to the
                // listener.
                if (isCancelled) {
                    return
                }

                // When the version differs, the replacement is stored in the epub field, so that
                // cancel() later stops the new object rather than the outdated one.
                val updatedBook = updateEpubIfNeeded(epub, downloadInfo, listener)
                val newBook = updatedBook ?: epub
                if (updatedBook != null) {
                    this@BookDownload.epub = updatedBook
                }
                // This is reported before the key/iv check, so onDownloadFailed(MISSING_METADATA)
                // can still follow onDownloadDidStart.
                listener.onDownloadDidStart(newBook)
                startDownloadingEpub(newBook, guid, downloadInfo, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }
                listener.onDownloadFailed(failureReason)
            }
        }

        bookDownloadInfoDownload.downloadInfoForGuid(
            guid,
            kind,
            isFreelyAvailable,
            infoListener,
        )
        // Called after the info request has been issued rather than before it.
        listener.onDownloadWillStart()
    }

    private fun updateEpubIfNeeded(epub: Book, downloadInfo: DownloadInfo, listener: Listener): Book? {
        var updatedBook: Book? = null
        // A local epub without a version is never replaced. For example, a stored version of 3
        // against an info version of 4 triggers replacement, while matching versions return null
        // and the original is kept.
        if (epub.version != null && epub.version!! != downloadInfo.version) {
            Log.debug(LogMessage { "Epub '${epub.guid}' updated, replacing" })
            updatedBook = listener.onVersionUpdated(epub) as Book
        }
        return updatedBook
    }

    private fun startDownloadingEpub(epub: Book, guid: Guid, downloadInfo: DownloadInfo, listener: Listener) {
        // Both the fresh-start branch and the resume branch below need key and iv, so the check
        // happens before any listener is attached.
        if (downloadInfo.key == null || downloadInfo.iv == null) {
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
            return
        }

        // The listener is attached before start or continue is called, so that state changes
        // triggered by those calls reach the outer Listener. Disk state changes are only logged.
        epub.setListener(
            object : Book.Listener {
                override fun onChangedDiskState() {
                    Log.verbose(LogMessage { "${epub.diskState}" })
                }

                override fun onChangedPresentationState() {
                    Log.verbose(LogMessage { "${epub.presentationState}" })
                    listener.onChangedPresentationState()
                }

                override fun onChangedLoadingState() {
                    Log.verbose(LogMessage { "${epub.loadingState}" })
                    listener.onDownloadProgress()
                }

                override fun onSucceededLoading() {
                    Log.verbose(LogMessage { "" })
                    listener.onDownloadCompleted()
                }

                override fun onStoppedLoading() {
                    Log.verbose(LogMessage { "" })
                    listener.onDownloadStopped()
                }

                override fun onFailedLoading(exception: Exception) {
                    Log.error(exception)
                    listener.onDownloadFailed(FailureReason.BOOK_DOWNLOAD_FAILED)
                }
            },
        )

        // Any disk state other than these three starts nothing and reports nothing to the
        // listener.
        when (epub.diskState) {
            Book.DiskState.UNDOWNLOADED -> {
                epub.startDownload(
                    downloadInfo.url,
                    downloadInfo.version,
                    downloadInfo.key,
                    downloadInfo.iv,
                )
            }
            Book.DiskState.PARTIALLY_DOWNLOADED -> {
                epub.continueDownload(downloadInfo.key, downloadInfo.iv)
            }
            Book.DiskState.DOWNLOADED -> {
                // An already complete book is reported as completed at once, without touching the
                // network.
                Log.warn(LogMessage { "Book $guid already downloaded" })
                listener.onDownloadCompleted()
            }
            else -> {
            }
        }
    }

    private fun startDownloadingAudiobook(guid: Guid, kind: MediaKind, audiobook: Audiobook, listener: Listener) {
        // Follows the same info-then-download flow as the epub path, but also forwards the token
        // from the info response.
        val bookDownloadInfoDownload = BookDownloadInfoDownload(downloadRequirements)

        val infoListener: BookDownloadInfoDownload.Listener = object : BookDownloadInfoDownload.Listener {
            override fun onDownloadCompleted(downloadInfo: DownloadInfo, token: String?) {
                if (isCancelled) {
                    return
                }

                val updatedBook = updateAudiobookIfNeeded(audiobook, downloadInfo, listener)
                val newBook = updatedBook ?: audiobook
                if (updatedBook != null) {
                    this@BookDownload.audiobook = updatedBook
                }
                listener.onDownloadDidStart(newBook)
                startDownloadingAudiobook(newBook, guid, downloadInfo, token, listener)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                if (isCancelled) {
                    return
                }
                listener.onDownloadFailed(failureReason)
            }
        }

        bookDownloadInfoDownload.downloadInfoForGuid(
            guid,
            kind,
            isFreelyAvailable,
            infoListener,
        )
        listener.onDownloadWillStart()
    }

    private fun updateAudiobookIfNeeded(
        audiobook: Audiobook,
        downloadInfo: DownloadInfo,
        listener: Listener,
    ): Audiobook? {
        var updatedBook: Audiobook? = null
        // Same rule as for epubs: a null local version never causes replacement.
        if (audiobook.version != null && audiobook.version != downloadInfo.version) {
            Log.debug(LogMessage { "Audiobook '${audiobook.guid}' updated, replacing" })
            updatedBook = listener.onVersionUpdated(audiobook) as Audiobook
        }
        return updatedBook
    }

    private fun startDownloadingAudiobook(
        audiobook: Audiobook,
        guid: Guid,
        downloadInfo: DownloadInfo,
        token: String?,
        listener: Listener,
    ) {
        // An audiobook with no items cannot be built, so it fails before any listener is attached.
        val audioItems = downloadInfo.audioItems
        if (audioItems.isNullOrEmpty()) {
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
            return
        }

        // Entries lacking a url or length are dropped here, while a missing duration, title,
        // artist or guid is passed on as is.
        val itemsMetadata = audioItems.mapNotNull {
            if (it.url != null && it.length != null) {
                ItemMetadata(
                    it.url,
                    it.duration,
                    it.length,
                    it.title,
                    it.artist,
                    it.guid,
                )
            } else {
                null
            }
        }
        // A size mismatch means at least one entry was dropped. For example, with 5 items of which
        // one has no url, 4 ≠ 5 and the download fails. With hard assertions enabled, an
        // AssertionError is thrown inside the info callback instead.
        if (itemsMetadata.size != audioItems.size) {
            // Throws when hard assertions are enabled, otherwise only logs the failure
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(LogMessage { "Audiobook with no duration, length or url set." })
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
            return
        }

        // This check only rejects the case where both fields are blank. Choosing the field that
        // matches the kind happens further down.
        if (downloadInfo.author.isNullOrBlank() && downloadInfo.artist.isNullOrBlank()) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error(LogMessage { "Neither author or artist is set." })
            DebugUtils.printStackTrace(2)
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
            return
        }

        // Attached before the author/artist choice, so a MISSING_METADATA failure from that choice
        // leaves this listener attached.
        audiobook.setListener(
            object : Audiobook.Listener {
                override fun onChangedDiskState() {
                    Log.verbose(LogMessage { "${audiobook.diskState}" })
                }

                override fun onChangedPresentationState() {
                    Log.verbose(LogMessage { "${audiobook.presentationState}" })
                    listener.onChangedPresentationState()
                }

                override fun onChangedLoadingState() {
                    Log.verbose(LogMessage { "${audiobook.loadingState}" })
                    listener.onDownloadProgress()
                }

                override fun onSucceededLoading() {
                    Log.verbose(LogMessage { "" })
                    listener.onDownloadCompleted()
                }

                override fun onStoppedLoading() {
                    Log.verbose(LogMessage { "" })
                    listener.onDownloadStopped()
                }

                override fun onFailedLoading(exception: Exception) {
                    Log.error(exception)
                    listener.onDownloadFailed(FailureReason.BOOK_DOWNLOAD_FAILED)
                }
            },
        )

        // BOOK requires an author and ALBUM requires an artist. For example, a BOOK with a blank
        // author but a set artist passes the earlier check yet fails here, as does any other kind.
        val authorOrArtist = when {
            downloadInfo.kind == MediaKind.BOOK && !downloadInfo.author.isNullOrBlank() -> {
                downloadInfo.author
            }
            downloadInfo.kind == MediaKind.ALBUM && !downloadInfo.artist.isNullOrBlank() -> {
                downloadInfo.artist
            }
            else -> {
                listener.onDownloadFailed(FailureReason.MISSING_METADATA)
                return
            }
        }
        when (audiobook.diskState) {
            Audiobook.DiskState.UNDOWNLOADED -> {
                // The boolean argument is true only for ALBUM, and the same flag decided whether
                // artist was used above.
                audiobook.startDownload(
                    itemsMetadata,
                    downloadInfo.version,
                    downloadInfo.title,
                    authorOrArtist,
                    downloadInfo.audioCoverUrl,
                    downloadInfo.kind == MediaKind.ALBUM,
                    token,
                )
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                // Resuming needs only the token; the collected metadata and version are not
                // passed.
                audiobook.continueDownload(token)
            }
            Audiobook.DiskState.DOWNLOADED -> {
                // As with epubs, a finished audiobook is reported as completed immediately.
                Log.warn(LogMessage { "Book $guid already downloaded" })
                listener.onDownloadCompleted()
            }
            else -> {
            }
        }
    }

    /**
     * The editions collection comes from the field, not from an argument, so an edition without
     * editions fails with OTHER.
     */
    private fun startDownloadingEdition(edition: Edition, listener: Listener) {
        val editions = editions
        if (editions == null) {
            listener.onDownloadFailed(FailureReason.OTHER)
            return
        }

        // A null result means editionPresenter did not start a download, which is what triggers
        // the feed refresh below.
        val downloading = downloadEdition(editions, edition, listener)
        if (downloading != null) {
            this.downloadingEdition = downloading
        } else {
            // A null result is retried once after the feed refresh, unless cancel() came first. A
            // second null reports MISSING_METADATA.
            editions.updateFeed {
                if (isCancelled) {
                    return@updateFeed
                }
                val retriedDownloading = downloadEdition(editions, edition, listener)
                if (retriedDownloading == null) {
                    listener.onDownloadFailed(FailureReason.MISSING_METADATA)
                } else {
                    this.downloadingEdition = retriedDownloading
                }
            }
        }
    }

    /**
     * Adapts editionPresenter's DownloadProgressListener to this class's Listener. The edition
     * UUID passed to each callback is ignored, because one BookDownload tracks one edition.
     */
    private fun downloadEdition(editions: Editions, edition: Edition, listener: Listener): Cancelable? {
        return editions.editionPresenter.downloadEdition(
            edition.getUuid(),
            object : DownloadProgressListener {
                override fun editionWillStartDownload(edition: UUID) {
                    listener.onDownloadWillStart()
                    // The state is reset at will-start, so a reader sees a non-null state as soon
                    // as the download begins, before any progress arrives.
                    editionLoadingState = Edition.LoadingState(-1f, 0, 0, false)
                }

                override fun editionDownloadProgress(
                    edition: UUID,
                    progress: Float,
                    isBeingPreparedForPresentation: Boolean,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                ) {
                    // Each progress report replaces the whole state object rather than changing
                    // its fields.
                    editionLoadingState = Edition.LoadingState(progress, downloadedBytes, expectedTotalBytes, isBeingPreparedForPresentation)
                    listener.onDownloadProgress()
                }

                override fun editionDidDownload(edition: UUID) {
                    // All three end callbacks clear the handle and the state before notifying, so
                    // a Listener reading editionLoadingState sees null.
                    downloadingEdition = null
                    editionLoadingState = null
                    listener.onDownloadCompleted()
                }

                override fun editionDidFailDownload(edition: UUID, exception: java.lang.Exception?) {
                    downloadingEdition = null
                    editionLoadingState = null
                    listener.onDownloadFailed(FailureReason.BOOK_DOWNLOAD_FAILED)
                }

                override fun editionDidFailWithNoEntitlements(edition: UUID?) {
                    downloadingEdition = null
                    editionLoadingState = null
                    listener.onDownloadFailed(FailureReason.NO_ENTITLEMENTS)
                }
            },
        )
    }
    
    /**
     * Only objects with a non-null loadingState get stopLoading, so idle or finished books are
     * left alone. Setting the flag first ensures that info and feed callbacks still in flight
     * return early.
     */
    fun cancel() {
        isCancelled = true
        epub?.let {
            if (it.loadingState != null) {
                it.stopLoading()
            }
        }
        audiobook?.let {
            if (it.loadingState != null) {
                it.stopLoading()
            }
        }
        // The handle is cleared after cancelling, so a second cancel() call does nothing for the
        // edition.
        downloadingEdition?.cancel()
        downloadingEdition = null
    }
}
