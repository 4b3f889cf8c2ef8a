/*
 * Keeps one catalogue of remote library entries, backed by local epub, audiobook and optional
 * edition stores, and keeps it in step with the content feed. On construction the loader starts,
 * and its completion runs updateLibrary, which rebuilds the entries from the feed and then clears
 * the on-disk cache and calls the listener. Entries reach back into this class through
 * entryDelegate to look up, create and delete their local files, so their local changes go through
 * the same notify path. Deletions return Singles so batch callers can wait for all of them,
 * including asynchronous edition removal, before refreshing once.
 */
package fi.selbenix.booklibrary.library

import android.content.Context

import fi.selbenix.ads.AdManager
import fi.selbenix.audiobooks.Audiobook
import fi.selbenix.audiobooks.AudiobookLibraryProvider
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.audiobooks.Position
import fi.selbenix.audiobooks.SyncedAudioPositionController
import fi.selbenix.booklibrary.Edition
import fi.selbenix.booklibrary.download.BookDownload
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.books.Book
import fi.selbenix.books.Library
import fi.selbenix.books.LibraryProvider
import fi.selbenix.books.PositionMarker
import fi.selbenix.books.ReaderUiEventListener
import fi.selbenix.books.SyncedReadingPositionProvider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.SingleSubject

import java.net.URL

/**
 * When editionsBooksContext is null, editionsLibrary and editionsInitToken stay null, so edition
 * deletion completes at once and refreshEditionsFeed does nothing.
 */
class BookLibrary constructor(
    context: Context,
    adManager: AdManager,
    editionsBooksContext: EditionsBooksContext?,
    private val listener: LibraryListener
) {
    /**
     * Both callbacks have empty default bodies, so a listener overrides only the events it needs.
     */
    interface LibraryListener {
        fun onLibraryUpdated(bookLibrary: BookLibrary) {}
        fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {}
    }

    /**
     * Stays null until setDownloadRequirements is called; entries read it through the delegate, so
     * before that call they see null.
     */
    internal var downloadRequirements: BookDownload.DownloadRequirements? = null
        private set

    val compositionModel get() = _compositionModel
    /**
     * Computed from allEntries on first read and cached until updateLocalContent clears it, so
     * each create or delete that notifies makes the next read filter again.
     */
    val entriesOnDisk: List<BookLibraryEntry> get() {
        if (_entriesOnDisk == null) {
            _entriesOnDisk = allEntries.filter { it.isAnythingOnDisk() }
        }
        return _entriesOnDisk!!
    }

    private val libraryContentFeedHolder: LibraryContentFeedHolder = LibraryContentFeedHolder
    private val epubLibrary: Library = LibraryProvider.initializeLibrary(context, adManager)
    private val audiobookLibrary = AudiobookLibraryProvider.initializeLibrary(context, adManager)
    private val editionsLibrary: Editions? = editionsBooksContext?.editions
    private val editionsInitToken: EditionsInitToken? = editionsBooksContext?.initToken
    private val bookLibraryLoader: BookLibraryLoader = BookLibraryLoader(
        epubLibrary,
        audiobookLibrary,
        editionsBooksContext,
        libraryContentFeedHolder
    )
    private val disposeBag = CompositeDisposable()

    /**
     * Replaced wholesale by updateFeedContent in feed order; empty until the loader first
     * completes.
     */
    var allEntries: List<BookLibraryEntry> = emptyList()
        private set
    /**
     * Keyed by guid so a feed refresh can find and reuse the existing entry object for a book
     * instead of creating a new one.
     */
    private var libraryEntries: Map<Guid, BookLibraryEntry> = emptyMap()
    private var _compositionModel: CompositionModel? = null
    private var entriesByMediaKind: Map<MediaKind, List<BookLibraryEntry>> = emptyMap()
    private var _entriesOnDisk: List<BookLibraryEntry>? = null

    /**
     * Passed to each entry. The lookup calls forward plainly, while the create and delete calls
     * forward to methods that clear the on-disk cache and notify the listener. Edition deletion
     * from an entry always refreshes and uses an empty completion.
     */
    private val entryDelegate = object : BookLibraryEntry.Delegate {
        override fun epub(guid: Guid) = this@BookLibrary.epub(guid)
        override fun getOrCreateEpub(guid: Guid) = this@BookLibrary.getOrCreateEpub(guid)
        override fun audiobook(guid: Guid) = this@BookLibrary.audiobook(guid)
        override fun getOrCreateAudiobook(guid: Guid) = this@BookLibrary.getOrCreateAudiobook(guid)
        override fun deleteEpub(guid: Guid) = this@BookLibrary.deleteEpub(guid)
        override fun deleteEpub(epub: Book) = this@BookLibrary.deleteEpub(epub)
        override fun deleteAudiobook(guid: Guid) = this@BookLibrary.deleteAudiobook(guid)
        override fun deleteAudiobook(audiobook: Audiobook) = this@BookLibrary.deleteAudiobook(audiobook)
        override fun deleteEdition(edition: Edition) = this@BookLibrary.deleteEdition(edition, true) {}
        override fun delete(guid: Guid) {
            this@BookLibrary.delete(guid)
        }
        override fun existingAudiobookPlayer(audiobook: Audiobook) = this@BookLibrary.existingAudiobookPlayer(audiobook)
        override fun downloadRequirements() = this@BookLibrary.downloadRequirements
        override fun editions() = this@BookLibrary.editionsLibrary
    }

    init {
        bookLibraryLoader.startLoading({
            updateLibrary()
        })
    }

    /**
     * Only BOOK and ALBUM keys are ever filled, so any other kind, or any kind before the first
     * load, gives an empty list.
     */
    fun entriesByMediaKind(mediaKind: MediaKind) : List<BookLibraryEntry> {
        return entriesByMediaKind[mediaKind] ?: emptyList()
    }

    fun book(guid: Guid): BookLibraryEntry? = libraryEntries[guid]

    /**
     * Gives the name of every book list in the current feed whose books contain this entry's guid,
     * in feed order; an entry in no list gives an empty list.
     */
    fun bookListMemberships(
        libraryEntry: BookLibraryEntry
    ): List<String> {
        return libraryContentFeedHolder.libraryContentFeed
            .bookLists
            .filter { it.books.contains(libraryEntry.guid) }
            .map { it.name }
    }

    /**
     * Replaces any earlier requirements; albumPrefixUrl may be null.
     */
    fun setDownloadRequirements(
        bookPrefixUrl: URL,
        albumPrefixUrl: URL?,
        downloadFactory: UrlDownloadFactory,
        downloadQueue: IUrlDownloadQueue,
        tokenProvider: TokenProvider,
    ) {
        downloadRequirements = BookDownload.DownloadRequirements(
            bookPrefixUrl,
            albumPrefixUrl,
            downloadFactory,
            downloadQueue,
            tokenProvider
        )
    }

    fun addBooksAnalyticsListener(listener: ReaderUiEventListener) = epubLibrary.addReadingUiEventListener(listener)
    fun removeBooksAnalyticsListener(listener: ReaderUiEventListener) = epubLibrary.removeReadingUiEventListener(listener)
    fun addAudiobookPlayerEventListener(listener: PlayerEventListener) = audiobookLibrary.addPlayerEventListener(listener)
    fun removeAudiobookPlayerEventListener(listener: PlayerEventListener) = audiobookLibrary.removePlayerEventListener(listener)
    /**
     * The same map goes to both stores, and null is forwarded as it is.
     */
    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        epubLibrary.setAnalyticsExtraAttributes(extraAttributes)
        audiobookLibrary.setAnalyticsExtraAttributes(extraAttributes)
    }

    /**
     * Each guid is deleted without its own notification; Singles.all then waits until every
     * deletion, edition removal included, has succeeded before one refresh. An empty list starts
     * no deletions and sends no notification.
     */
    fun delete(bookGuids: List<Guid>) {
        // Deletions don't notify one by one; the library is updated once at the end.
        val deletions = bookGuids.map({ guid -> delete(guid, notify = false) })
        if (deletions.isNotEmpty()) {
            Singles.all(deletions) {
                updateLocalContentAndNotify()
            }
        }
    }

    fun deleteAllBooks() {
        // entriesOnDisk is read after closing, so only entries with something on disk are deleted;
        // entries known only from the feed are left alone.
        closeBooks()
        delete(entriesOnDisk.map { it.guid })
    }

    /**
     * Both stores answer through callbacks, so each answer goes into a SingleSubject and
     * Singles.all waits for both. Results come back in list order, which is why index 0 is cast to
     * the reading position and index 1 to the playing position; changing the list order would
     * break the casts. Wrapping in Optional lets a missing position reach the callback as null.
     */
    fun positions(guid: Guid, callback: (PositionMarker?, Position?) -> Unit) {
        val readingPositionSingle = SingleSubject.create<Optional<PositionMarker>>()
        val playingPositionSingle = SingleSubject.create<Optional<Position>>()

        epubLibrary.readingPositionForBook(guid) { position ->
            readingPositionSingle.onSuccess(Optional(position))
        }
        audiobookLibrary.playingPositionForAudiobook(guid) { position ->
            playingPositionSingle.onSuccess(Optional(position))
        }
        Singles.all(
            listOf(
                readingPositionSingle,
                playingPositionSingle
            )
        ) { positions ->
            callback(
                (positions[0] as Optional<PositionMarker>).value,
                (positions[1] as Optional<Position>).value,
            )
        }
    }

    /**
     * Works like the single-guid version but with one map per store; the callback runs only after
     * both stores have answered.
     */
    fun positions(guids: List<Guid>, callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit) {
        val readingPositionSingle = SingleSubject.create<Map<Guid, PositionMarker>>()
        val playingPositionSingle = SingleSubject.create<Map<Guid, Position>>()

        epubLibrary.readingPositionsForBook(guids) { position ->
            readingPositionSingle.onSuccess(position)
        }
        audiobookLibrary.playingPositionsForAudiobook(guids) { position ->
            playingPositionSingle.onSuccess(position)
        }
        Singles.all(
            listOf(
                readingPositionSingle,
                playingPositionSingle
            )
        ) { positions ->
            callback(
                (positions[0] as Map<Guid, PositionMarker>),
                (positions[1] as Map<Guid, Position>),
            )
        }
    }

    fun closeBooks() {
        epubLibrary.closeBookIfOpen()
        audiobookLibrary.closeAudiobookIfOpen()
    }

    fun setSyncedReadingPositionProvider(provider: SyncedReadingPositionProvider) {
        epubLibrary.setSyncedReadingPositionProvider(provider)
    }

    fun setSyncedAudioPositionController(controller: SyncedAudioPositionController) {
        audiobookLibrary.syncedAudioPositionController = controller
    }

    /**
     * Each call adds one more subscription to disposeBag; the feed update runs on every COMPLETED
     * value the init token emits, and other values are ignored.
     */
    fun refreshEditionsFeed() {
        editionsInitToken?.let { initToken ->
            disposeBag.add(initToken.initCompleted
                .subscribeBy(
                    onNext = { initCompletion ->
                        if (initCompletion == EditionsInitToken.InitCompletion.COMPLETED) {
                            editionsLibrary?.updateFeed {
                                Log.debug { "Editions feed updated" }
                            }
                        }
                    }
                ))
        }
    }

    /**
     * Feed content is rebuilt before the notification, so listeners called afterwards see the new
     * entries and kind lists.
     */
    private fun updateLibrary() {
        Log.debug { "epubs: ${epubLibrary.books.size}, audiobooks: ${audiobookLibrary.audiobooks.size}" }
        updateFeedContent()
        updateLocalContentAndNotify()
    }

    private fun updateFeedContent() {
        val libraryContentFeed = libraryContentFeedHolder.libraryContentFeed

        val bookList: MutableList<BookLibraryEntry> = mutableListOf()
        val albumList: MutableList<BookLibraryEntry> = mutableListOf()
        // Existing entries are reused with their remoteBook replaced, so state held by an entry
        // object survives a feed refresh; only guids new to the feed get a fresh entry. Entries of
        // any kind other than BOOK or ALBUM stay in allEntries but land in neither kind list.
        val newEntries = libraryContentFeed.allRemoteBooks.map { book ->
            val oldEntry = libraryEntries[book.guid]
            (oldEntry?.also { it.remoteBook = book } ?: BookLibraryEntry(entryDelegate, book)).also { entry ->
                when (entry.kind) {
                    MediaKind.BOOK -> bookList += entry
                    MediaKind.ALBUM -> albumList += entry
                    else -> Unit
                }
            }
        }

        val newEntriesMap = newEntries.associateBy { it.guid }
        // Any guid known before but absent from the new feed counts as removed. For example, old
        // keys A, B, C and a feed with B, C, D give removedEntries holding only A's entry.
        val removedEntries = libraryEntries.filterKeys { key -> !newEntriesMap.containsKey(key) }.values.toList()
        allEntries = newEntries
        entriesByMediaKind = mapOf(
            MediaKind.BOOK to bookList,
            MediaKind.ALBUM to albumList
        )
        libraryEntries = newEntriesMap
        // Rebuilt from the feed's book lists and compositions on every refresh.
        _compositionModel = CompositionModel(
            libraryContentFeed.bookLists,
            libraryContentFeed.compositions
        )

        // Remove unused books after removing them from libraryEntries. Each removed entry is passed
        // along, as delete() no longer finds it there.
        val deletions = removedEntries.map({ guid ->
            guid.guid?.let { delete(it, notify = false, entry = guid) }
        }).filterNotNull()
        // The listener hears about removed entries only after every started deletion's Single
        // succeeds, and not at all when none was started; entries whose guid is null start no
        // deletion.
        if (deletions.isNotEmpty()) {
            Singles.all(deletions) {
                listener.onEntriesDeleted(removedEntries)
            }
        }
    }

    private fun updateLocalContent() {
        // Only drops the cached on-disk list; the next read of entriesOnDisk rebuilds it.
        _entriesOnDisk = null
    }

    private fun epub(guid: Guid): Book? {
        return epubLibrary.getBook(guid)
    }

    /**
     * Notifies only when a new book was actually created; an existing book or a null result from
     * createBook returns without a refresh.
     */
    private fun getOrCreateEpub(guid: Guid): Book? {
        var epub = epub(guid)
        if (epub == null) {
            epub = epubLibrary.createBook(guid)
            if (epub != null) {
                updateLocalContentAndNotify()
            }
        }
        return epub
    }

    private fun audiobook(guid: Guid): Audiobook? {
        return audiobookLibrary.audiobook(guid)
    }

    /**
     * An existing but invalid audiobook is deleted and replaced. That path can notify twice: once
     * from deleteAudiobook and once more from createAudiobook if a new one is created. A null
     * result means no audiobook exists or could be created.
     */
    private fun getOrCreateAudiobook(guid: Guid): Audiobook? {
        var audiobook: Audiobook? = audiobook(guid)
        if (audiobook != null) {
            if (!audiobook.isValid) {
                deleteAudiobook(audiobook)
                audiobook = createAudiobook(guid)
            }
        } else {
            audiobook = createAudiobook(guid)
        }
        return audiobook
    }

    private fun createAudiobook(guid: Guid): Audiobook? {
        val audiobook = audiobookLibrary.createAudiobook(guid)
        if (audiobook != null) {
            updateLocalContentAndNotify()
        }
        return audiobook
    }

    /**
     * Does nothing, and sends no notification, when no epub exists for the guid.
     */
    private fun deleteEpub(guid: Guid) {
        epub(guid)?.let { deleteEpub(it) }
    }

    private fun deleteEpub(epub: Book) {
        epubLibrary.deleteBook(epub)
        updateLocalContentAndNotify()
    }

    /**
     * Does nothing, and sends no notification, when no audiobook exists for the guid.
     */
    private fun deleteAudiobook(guid: Guid) {
        audiobook(guid)?.let { deleteAudiobook(it) }
    }

    private fun deleteAudiobook(audiobook: Audiobook) {
        audiobookLibrary.deleteAudiobook(audiobook)
        updateLocalContentAndNotify()
    }

    /**
     * completion is invoked exactly once on either path, so a waiting Single always finishes.
     */
    private fun deleteEdition(
        edition: Edition,
        updateLocalContent: Boolean,
        completion: () -> Unit
    ) {
        // When editionsLibrary or its downloadedEditionsManager is null there is nothing to
        // delete: the update is skipped and completion runs at once, so a Single from delete()
        // waiting on it still succeeds.
        editionsLibrary?.downloadedEditionsManager?.deleteEdition(edition.uuid) {
            Log.debug { "asdf Edition removed for book: $edition" }

            if (updateLocalContent) {
                updateLocalContentAndNotify()
            }
            completion.invoke()
        } ?: completion.invoke()
    }

    /**
     * The epub and audiobook are removed at once, but the returned Single succeeds only after any
     * edition removal finishes. With notify false the caller must refresh the library itself, as
     * the batch delete does. The entry is looked up by guid unless the caller passes it.
     */
    private fun delete(guid: Guid, notify: Boolean = true, entry: BookLibraryEntry? = libraryEntries[guid]) : Single<Unit> {
        // Unlike deleteEpub and deleteAudiobook, these store calls do not notify on their own; any
        // refresh happens once, in notifyIfNeededAndUpdateSingleOk.
        epubLibrary.getBook(guid)?.let {
            epubLibrary.deleteBook(it)
        }
        audiobookLibrary.audiobook(guid)?.let {
            audiobookLibrary.deleteAudiobook(it)
        }
        val single = SingleSubject.create<Unit>()

        fun notifyIfNeededAndUpdateSingleOk() {
            if (notify) {
                updateLocalContentAndNotify()
            }
            single.onSuccess(Unit)
        }

        // An entry without a remoteBook or edition completes the Single right away; otherwise it
        // completes inside the edition removal callback. updateLocalContent is false there so the
        // refresh happens only in the local function, and only when notify is true.
        entry?.remoteBook?.edition?.let { edition ->
            deleteEdition(
                edition = edition,
                updateLocalContent = false
            ) {
                notifyIfNeededAndUpdateSingleOk()
            }
        } ?: kotlin.run {
            notifyIfNeededAndUpdateSingleOk()
        }

        return single
    }

    /**
     * The cache is cleared before the listener runs, so a listener reading entriesOnDisk gets a
     * freshly filtered list.
     */
    private fun updateLocalContentAndNotify() {
        updateLocalContent()
        listener.onLibraryUpdated(this)
    }

    /**
     * Returns null without calling audiobookPlayer when the store reports no player for this
     * audiobook.
     */
    private fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer? {
        return if (audiobookLibrary.hasAudiobookPlayer(audiobook)) audiobookLibrary.audiobookPlayer(audiobook) else null
    }
}
