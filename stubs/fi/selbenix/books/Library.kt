/*
 * Stand-in for the e-book reader engine's library, which can't be had here. The engine decrypts
 * and renders EPUBs; this stand-in keeps each book's downloaded file in its own folder, downloads
 * it with the project's URLDownload, keeps the reading positions on disk and opens a plain reading
 * screen (ReaderActivity) that pages through the book without rendering it.
 */
package fi.selbenix.books

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownloadQueue
import org.json.JSONObject
import java.io.File

class Library(private val context: Context, private val directory: File) {
    interface Listener {
        fun onLoadedBooksFromDisk()
    }

    private val downloadQueue = URLDownloadQueue("fi.selbenix.books.downloads", context)
    private val positionsFile = File(directory, "reading-positions.json")
    private val listeners = mutableListOf<Listener>()
    private val readingUiEventListeners = mutableListOf<ReaderUiEventListener>()
    private var hasLoadedBooks = false
    /**
     * Read and written on the file-system executor only.
     */
    private val positions: JSONObject by lazy { Helpers.loadJsonObject(positionsFile) ?: JSONObject() }
    private var analyticsExtraAttributes: Map<String, Any>? = null

    internal var syncedReadingPositionProvider: SyncedReadingPositionProvider? = null
        private set
    internal var openBook: Book? = null

    var books: List<Book> = emptyList()
        private set

    /**
     * Reads the book folders on the file-system executor; listeners are called on the main thread.
     * Only the first call loads.
     */
    fun startLoadingBooksFromDisk() {
        if (hasLoadedBooks) return
        ExecutorPool.fsExecutor.execute {
            val loaded = directory.listFiles()?.filter { it.isDirectory }?.mapNotNull { dir ->
                Guid.newGuid(dir.name)?.let { Book(it, dir, downloadQueue) }
            } ?: emptyList()
            ExecutorPool.uiExecutor.execute {
                books = books + loaded
                hasLoadedBooks = true
                listeners.toList().forEach { it.onLoadedBooksFromDisk() }
            }
        }
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun getBook(guid: Guid): Book? = books.firstOrNull { it.guid == guid }

    /**
     * Null before the books have been loaded, or when the book exists already.
     */
    fun createBook(guid: Guid): Book? {
        if (!hasLoadedBooks || getBook(guid) != null) return null
        val dir = File(directory, guid.toString())
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return Book(guid, dir, downloadQueue).also { books = books + it }
    }

    fun deleteBook(book: Book) {
        book.stopLoading()
        books = books - book
        ExecutorPool.fsExecutor.execute {
            book.directory.deleteRecursively()
            positions.remove(book.guid.toString())
            Helpers.saveStringToDisk(positionsFile, positions.toString())
        }
    }

    fun addReadingUiEventListener(listener: ReaderUiEventListener) {
        readingUiEventListeners += listener
    }

    fun removeReadingUiEventListener(listener: ReaderUiEventListener) {
        readingUiEventListeners -= listener
    }

    /**
     * The engine adds these to its own analytics events; the stand-in sends none, so it only keeps
     * them.
     */
    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        analyticsExtraAttributes = extraAttributes
    }

    fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        syncedReadingPositionProvider = provider
    }

    fun readingPositionForBook(guid: Guid, callback: (PositionMarker?) -> Unit) {
        readingPositionsForBook(listOf(guid)) { callback(it[guid]) }
    }

    /**
     * Books without a stored position are left out. Read after the books have been loaded.
     */
    fun readingPositionsForBook(guids: List<Guid>, callback: (Map<Guid, PositionMarker>) -> Unit) {
        ExecutorPool.fsExecutor.execute {
            val found = guids.mapNotNull { guid ->
                positions.optJSONObject(guid.toString())?.let { guid to markerFromJson(it) }
            }.toMap(LinkedHashMap())
            ExecutorPool.uiExecutor.execute { callback(found) }
        }
    }

    /**
     * Sends the close-book broadcast for the open book, which makes its reading screen finish.
     */
    fun closeBookIfOpen() {
        openBook?.let { BookEventBroadcaster(context).sendCloseBook(it.guid) }
    }

    internal fun storeReadingPosition(guid: Guid, marker: PositionMarker) {
        ExecutorPool.fsExecutor.execute {
            positions.put(guid.toString(), JSONObject().apply {
                put("chapterIndex", marker.chapterIndex)
                put("paragraphIndex", marker.paragraphIndex)
                put("spanIndex", marker.spanIndex)
                put("characterIndex", marker.characterIndex)
                put("progress", marker.progress)
            })
            if (!Helpers.saveStringToDisk(positionsFile, positions.toString())) {
                Log.error("Could not store the reading position of $guid")
            }
        }
    }

    internal fun notifyReadingUiEventListeners(event: (ReaderUiEventListener) -> Unit) {
        readingUiEventListeners.toList().forEach(event)
    }

    private fun markerFromJson(json: JSONObject) = PositionMarker(
        json.getLong("chapterIndex"),
        json.getLong("paragraphIndex"),
        json.getLong("spanIndex"),
        json.getLong("characterIndex"),
        json.getDouble("progress")
    )
}
