/*
 * Tracks one audiobook's download, disk state and table of contents, and reports each change to a
 * single listener. loadState runs first, off the main thread, to read the disk state and build a
 * TOC from the saved item metadata. After that, startDownload or continueDownload creates a
 * Loader. The Loader's shared listener updates the loading state and rebuilds the TOC on
 * fileSystemExecutor for every file that is downloaded or becomes streamable. Each rebuilt TOC is
 * published on tocUpdate, runs the waiting presentationMetadata callbacks and may change
 * presentationState. Only one loader runs at a time, and stopLoading and invalidate both cancel
 * it.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.content.Intent
import android.net.Uri
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * An audiobook or music album in its own directory. Its files are downloaded by a Loader, and its
 * TOC is rebuilt each time a file is downloaded or becomes streamable. Used on the main thread.
 */
class Audiobook internal constructor(
    private val metadata: Metadata,
    private val loaderFactory: LoaderFactory,
    directory: File,
    internal val mainThreadExecutor: Executor,
    private val fileSystemExecutor: Executor,
    private val httpServerPort: Int?
) {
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

    /**
     * PRESENTABLE once the TOC has an entry that can be played.
     */
    enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE
    }

    /**
     * Bytes of the audio files, the cover left out.
     */
    data class LoadingState(val totalBytesDownloaded: Long, val totalExpectedByteLength: Long)

    val guid: Guid
        get() = metadata.guid

    val isMusic: Boolean
        get() = metadata.isMusic

    /**
     * The version of the downloaded contents, null before a download has started.
     */
    val version: Int?
        get() = if (metadata.hasArchiveVersion) metadata.archiveVersion else null

    /**
     * False once invalidated, or when files are on disk but the metadata has no items for them.
     */
    val isValid: Boolean
        get() = !isInvalidated && (diskState == DiskState.UNDOWNLOADED || metadata.items != null)

    /**
     * loadState sets this from disk. It moves to PARTIALLY_DOWNLOADED when a loader starts on an
     * undownloaded book, and to DOWNLOADED when loading succeeds. A failed or stopped load leaves
     * it as it was.
     */
    var diskState: DiskState = DiskState.UNDOWNLOADED
        private set

    /**
     * loadState sets this without telling the listener. onTocGenerated tells the listener only
     * when the value actually changes.
     */
    var presentationState: PresentationState = PresentationState.NOT_PRESENTABLE
        private set

    /**
     * Null while nothing is loading.
     */
    var loadingState: LoadingState? = null
        /**
         * startLoader begins it at zero against the summed item lengths, and loader progress
         * replaces it. Success, failure, stop and invalidate all reset it to null.
         */
        private set

    /**
     * The setter is internal, so other code in the module may replace it. In this class only
     * loadState assigns it, and onTocGenerated publishes a TOC without storing it here.
     */
    var latestToc: Toc? = null
        internal set

    /**
     * Each TOC built after a file has been downloaded or has become streamable.
     */
    val tocUpdate: Observable<Toc>
        get() = tocSubject

    /**
     * A PublishSubject, so a subscriber gets only the TOCs built after it subscribes, never the
     * one loadState made.
     */
    private val tocSubject = PublishSubject.create<Toc>()
    /**
     * Finished files live in contentsDirectory, and a file still downloading is looked for under
     * the same name in downloadDirectory.
     */
    private val contentsDirectory = FileProvider.contentsDirectory(directory)
    private val downloadDirectory = FileProvider.downloadTempDirectory(directory)
    private var listener: Listener? = null
    private var loader: Loader? = null
    /**
     * Holds the URLs that the current loader reported as streamable. startLoader clears it, so a
     * new download does not inherit the streamability of an earlier one.
     */
    private val streamableUrls = mutableSetOf<URL>()
    /**
     * Callbacks waiting for a TOC. Each runs at most once: onTocGenerated flushes them and
     * invalidate drops them.
     */
    private val presentationMetadataCallbacks = mutableListOf<(AudiobookPresentationMetadata, Toc) -> Unit>()
    /**
     * Only invalidate sets this, and it is never reset, so isValid stays false from then on.
     */
    private var isInvalidated = false

    /**
     * One listener object is shared by every loader this book starts.
     */
    private val loaderListener = object : Loader.Listener {
        override fun onProgress(downloadedFiles: Int, expectedFiles: Int, downloadedBytes: Long,
                                expectedBytes: Long, totalDownloadedBytes: Long, totalExpectedBytes: Long) {
            // Only the totals are kept, and the per-file counts are ignored. A negative downloaded
            // total is clamped to 0, while the expected total is kept as reported.
            loadingState = LoadingState(totalDownloadedBytes.coerceAtLeast(0), totalExpectedBytes)
            listener?.onChangedLoadingState()
        }

        // A finished file changes which entries are on disk, so the whole TOC is rebuilt.
        override fun onFileDownloaded(url: URL) {
            generateToc()
        }

        override fun onFileDidBecomeStreamable(url: URL) {
            // The URL is recorded before the rebuild so that generateToc marks its item as
            // streamable.
            streamableUrls += url
            generateToc()
        }

        override fun onSucceeded() {
            // Clearing loader lets a later startLoader create a new one instead of warning that
            // one is already running.
            loader = null
            loadingState = null
            diskState = DiskState.DOWNLOADED
            listener?.onChangedDiskState()
            listener?.onChangedLoadingState()
            listener?.onSucceededLoading()
        }

        override fun onFailed(exception: Exception) {
            // diskState is left unchanged, typically PARTIALLY_DOWNLOADED, and metadata is kept,
            // so continueDownload can start again.
            loader = null
            loadingState = null
            listener?.onChangedLoadingState()
            listener?.onFailedLoading(exception)
        }
    }

    /**
     * Only one listener is kept. A new one replaces the old, and null detaches it.
     */
    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Reads the state from disk, off the main thread, before the book is used. False when files are
     * on disk that the metadata has no items for.
     */
    internal fun loadState(): Boolean {
        // This loader is used only to read the disk. It is never stored in loader and gets no
        // listener.
        val loader = loaderFactory.newLoader()
        loader.loadState()
        diskState = when (loader.stateOnDisk) {
            Loader.StateOnDisk.UNDOWNLOADED -> DiskState.UNDOWNLOADED
            Loader.StateOnDisk.UNFINISHED_DOWNLOAD -> DiskState.PARTIALLY_DOWNLOADED
            Loader.StateOnDisk.DONE -> DiskState.DOWNLOADED
        }
        // A book with nothing on disk needs no TOC, so it counts as loaded even without item
        // metadata.
        if (diskState == DiskState.UNDOWNLOADED) {
            return true
        }
        // Files on disk with no items to describe them is the case reported by returning false.
        val items = metadata.items ?: return false
        // No streamability is known yet, so every item starts as not streamable and only files
        // already in the contents directory are playable.
        val toc = Toc(generateTocEntries(items.map { ContentItem(it, false) }))
        latestToc = toc
        presentationState = presentationStateOf(toc)
        return true
    }

    /**
     * Overwrites the stored metadata with this download's values and queues the save, then starts
     * the loader without waiting for the save to finish.
     */
    fun startDownload(items: List<ItemMetadata>, version: Int, title: String, authorOrArtist: String,
                      coverUrl: URL, isMusic: Boolean, token: String?) {
        metadata.items = items.toMutableList()
        metadata.archiveVersion = version
        metadata.title = title
        metadata.author = authorOrArtist
        metadata.coverUrl = coverUrl
        metadata.isMusic = isMusic
        fileSystemExecutor.execute { metadata.save() }
        startLoader(token)
    }

    /**
     * Downloads what an earlier download left undone; files already in the contents are kept.
     */
    fun continueDownload(token: String?) {
        // Both the items and the cover URL are checked because startLoader returns silently, with
        // no listener call, when either is missing.
        if (metadata.items == null || metadata.coverUrl == null) {
            listener?.onFailedLoading(IllegalStateException("No metadata to continue downloading '$guid'"))
            return
        }
        startLoader(token)
    }

    fun stopLoading() {
        // When nothing is loading this does nothing and tells no one.
        val loader = loader ?: return
        loader.cancel()
        this.loader = null
        loadingState = null
        listener?.onChangedLoadingState()
        listener?.onStoppedLoading()
    }

    /**
     * Stops loading without telling the listener, which is dropped with any waiting callbacks.
     */
    fun invalidate() {
        isInvalidated = true
        loader?.cancel()
        loader = null
        loadingState = null
        listener = null
        // Clearing the callbacks means a TOC still being generated cannot call them after
        // invalidation.
        presentationMetadataCallbacks.clear()
    }

    /**
     * Calls back at once when the book has a TOC, otherwise with the first TOC built.
     */
    fun presentationMetadata(callback: (AudiobookPresentationMetadata, Toc) -> Unit) {
        val toc = latestToc
        if (toc != null) {
            callback(presentationMetadata(), toc)
        } else {
            presentationMetadataCallbacks += callback
        }
    }

    /**
     * The elapsed time to the position is the durations of the entries before it plus the position
     * in its file, in milliseconds.
     */
    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {
        // A missing TOC or an index outside the entries, including a negative one, gives
        // PositionPlaybackNotAvailable.
        val entries = latestToc?.entries ?: return PositionPlaybackNotAvailable
        val entry = entries.getOrNull(position.fileIndex) ?: return PositionPlaybackNotAvailable
        // Entries without a duration count as 0. For example, with durations of 60 and 90 s and a
        // position in file 2 at 5000 ms, elapsed is 60000 + 90000 + 5000 = 155000 ms.
        val elapsed = entries.take(position.fileIndex).sumOf { (it.duration ?: 0) * 1000L } + position.positionInFile
        // An entry that cannot be played yet still reports its elapsed time, but as only-TOC.
        return if (entry.isPlayable) PositionPlaybackAvailable(elapsed) else PositionPlaybackOnlyTocAvailable(elapsed)
    }

    /**
     * The activity learns which book to show from the guid's string form under the "guid" extra.
     */
    fun intentForPlayerActivity(context: Context): Intent =
        Intent(context, AudiobookPlayerActivity::class.java).putExtra("guid", guid.toString())

    /**
     * Looks at the disk, so it runs off the main thread. A file still downloading is played from
     * the local HTTP server, at /<guid>/<encoded file name>.
     */
    internal fun generateTocEntries(items: List<ContentItem>): List<TocEntry> =
        items.mapIndexed { index, item ->
            val filename = item.metadata.url.filename
            // The same file name is used in both directories, so a finished download is found
            // under contents and a partial one under the temp directory.
            val contentsFile = File(contentsDirectory, filename)
            val downloadFile = File(downloadDirectory, filename)
            val isOnDisk = contentsFile.isFile
            // The local URL is built even without a server, using port 0. A length of zero or
            // below becomes -1. Streaming needs the item to be marked streamable, a server port
            // and the partial file to be present, and it is never set for a file already on disk.
            TocEntry(
                index = index,
                title = item.metadata.title,
                duration = item.metadata.duration,
                audioFile = if (isOnDisk) contentsFile else downloadFile,
                audioLocalUrl = "http://localhost:${httpServerPort ?: 0}/$guid/${Uri.encode(filename)}",
                byteLength = item.metadata.length.takeIf { it > 0 } ?: -1L,
                guidString = item.metadata.guid?.toString(),
                isOnDisk = isOnDisk,
                isStreamable = !isOnDisk && item.isStreamable && httpServerPort != null && downloadFile.isFile
            )
        }

    /**
     * A second start while loading only logs a warning and leaves the running loader untouched.
     */
    private fun startLoader(token: String?) {
        if (loader != null) {
            Log.warn("Audiobook '$guid' is already loading")
            return
        }
        // Without items or a cover URL the method returns silently, and the listener is not
        // called.
        val items = metadata.items ?: return
        val coverUrl = metadata.coverUrl ?: return
        val loader = loaderFactory.newLoader()
        // The listener is attached before startDownload so that no event from the loader is
        // missed.
        loader.listener = loaderListener
        this.loader = loader
        streamableUrls.clear()
        // Starts at 0 of the summed item lengths, and the cover does not count.
        loadingState = LoadingState(0, items.sumOf { it.length })
        listener?.onChangedLoadingState()
        // Only an undownloaded book moves to partial. A partial or already downloaded book keeps
        // its state.
        if (diskState == DiskState.UNDOWNLOADED) {
            diskState = DiskState.PARTIALLY_DOWNLOADED
            listener?.onChangedDiskState()
        }
        loader.startDownload(coverUrl, items, token)
    }

    /**
     * Streamability is captured here on the calling thread, while the entries are built on
     * fileSystemExecutor because generateTocEntries reads the disk.
     */
    private fun generateToc() {
        val items = metadata.items ?: return
        val contentItems = items.map { ContentItem(it, it.url in streamableUrls) }
        fileSystemExecutor.execute(TocGenerationTask(this, contentItems) { toc -> onTocGenerated(toc) })
    }

    private fun onTocGenerated(toc: Toc) {
        tocSubject.onNext(toc)
        // The callbacks are copied and cleared before they run. A callback that registers again
        // during the call is therefore kept for a later TOC instead of running now.
        val callbacks = presentationMetadataCallbacks.toList()
        presentationMetadataCallbacks.clear()
        callbacks.forEach { it(presentationMetadata(), toc) }
        val presentationState = presentationStateOf(toc)
        if (presentationState != this.presentationState) {
            this.presentationState = presentationState
            listener?.onChangedPresentationState()
        }
    }

    private fun presentationStateOf(toc: Toc) =
        if (toc.entries.any { it.isPlayable }) PresentationState.PRESENTABLE else PresentationState.NOT_PRESENTABLE

    /**
     * A missing cover file name, title or author falls back to an empty string.
     */
    private fun presentationMetadata() = AudiobookPresentationMetadata(
        guid.toString(),
        File(contentsDirectory, metadata.coverFilename ?: ""),
        AudiobookInfo(metadata.title ?: "", metadata.author ?: "", metadata.isMusic)
    )
}
