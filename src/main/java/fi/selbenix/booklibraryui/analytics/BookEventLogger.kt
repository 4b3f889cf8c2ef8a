/*
 * Turns e-book reader callbacks and audiobook player state changes into analytics events, and also
 * lets callers log book events directly. Construction registers two listeners with BookLibrary.
 * The reader listener tracks one active e-book, and the player listener tracks one active
 * audiobook. Every event starts from baseEvent, which copies title, author, publisher, categories,
 * work id and ISBNs from BookMetadata. Reader and player events wait for bookLibrary.positions so
 * they can add progress as a whole percent. Audiobook events also pass through logAudiobookEvent,
 * which drops a play or stop event that repeats the previous one for the same book, counted
 * separately for tracks and for books.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.books.Book
import fi.selbenix.books.ReaderUiEventListener
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import kotlin.math.round

public class BookEventLogger(
    private val bookLibrary: BookLibrary,
    private val eventLogger: LibraryEventLogger,
    internal val bookMetadataProvider: BookMetadataProvider,
    private val bookLibraryCategories: BookLibraryCategories,
) {
    /**
     * Guid and metadata of the book open in the reader. It is set only after a metadata lookup
     * succeeds and is cleared on dismiss or when another book is presented.
     */
    internal var activeEpub: Pair<Guid, BookMetadata>? = null

    private val booksAnalyticsListener = object : ReaderUiEventListener {
        override fun onPresented(book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {
            // A book that was never dismissed is dropped here with a warning, so no end event is
            // ever logged for it.
            if (activeEpub != null) {
                Log.warn(object : Log.LogMessage {
                    override fun message(): String {
                        return "An epub is already active: $activeEpub"
                    }
                })
                activeEpub = null
            }

            // If the lookup yields null, no start event is logged and activeEpub stays null, so
            // page and dismiss callbacks for this book log nothing.
            bookMetadataProvider.localMetadata(book.guid) { bookMetadata ->
                if (bookMetadata != null) {
                    activeEpub = book.guid to bookMetadata
                    logEpubEvent("Did start reading book", bookMetadata)
                }
            }
        }

        // Logs only while a book is active, and the passed book's guid is not compared with the
        // active one.
        override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
            activeEpub?.let { (_, bookMetadata) ->
                logEpubEvent("Did change book page", bookMetadata, pageNumber, pageCount)
            }
        }

        // The end event is logged and the state is cleared, so a second dismiss logs nothing.
        override fun onDismissed(book: Book) {
            activeEpub?.let { (_, bookMetadata) ->
                logEpubEvent("Did end reading book", bookMetadata)
                activeEpub = null
            }
        }

        // The remaining reader callbacks produce no events.
        override fun onTocOpened(book: Book) {
        }

        override fun onTocClosed(book: Book) {
        }

        override fun onThemeChanged(book: Book, themeIdentifier: String) {
        }

        override fun onFontSizeChanged(book: Book, fontSize: Int) {
        }

        override fun onLayoutChanged(book: Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) {
        }
    }

    /**
     * Guid and metadata of the audiobook last seen playing. It is compared with the player's guid
     * to tell whether a different book has started.
     */
    internal var activeAudiobook: Pair<Guid, BookMetadata>? = null
    /**
     * Last (guid, state) pair logged at track level. logAudiobookEvent reads and updates it to
     * skip repeats, and the next field does the same at book level.
     */
    private var latestTrackPlayingState: Pair<Guid, PlayingState>? = null
    private var latestBookPlayingState: Pair<Guid, PlayingState>? = null

    /**
     * Selects which of the two dedup fields logAudiobookEvent checks and updates.
     */
    internal enum class PlayingStateType {
        BOOK, TRACK
    }

    internal enum class PlayingState {
        PLAYING, STOPPED
    }

    private val audiobooksAnalyticsListener = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            when (state) {
                PlayerEventListener.State.PLAYING -> {
                    // Example of dedup across a track change: a PAUSED with TRACK_DID_CHANGE logs
                    // only the track end. The next PLAYING logs the track start, but the book
                    // start is skipped because latestBookPlayingState is still (guid, PLAYING).
                    activeAudiobook?.let { (playingAudiobookGuid, bookMetadata) ->
                        if (playingAudiobookGuid == audiobookPlayer.guid) {
                            logAudiobookEvent("Did start listening to track", bookMetadata, PlayingState.PLAYING, PlayingStateType.TRACK)
                            logAudiobookEvent("Did start listening to book", bookMetadata, PlayingState.PLAYING, PlayingStateType.BOOK)
                        } else {
                            // Another audiobook is now playing; its metadata is looked up below.
                            activeAudiobook = null
                        }
                    }
                    // Reached when no audiobook was active, or right after clearing one with a
                    // different guid. The new book's metadata is then fetched and both start
                    // events are logged for it.
                    if (activeAudiobook == null) {
                        bookMetadataProvider.localMetadata(audiobookPlayer.guid) {
                            if (it != null) {
                                activeAudiobook = audiobookPlayer.guid to it
                                logAudiobookEvent("Did start listening to track", it, PlayingState.PLAYING, PlayingStateType.TRACK)
                                logAudiobookEvent("Did start listening to book", it, PlayingState.PLAYING, PlayingStateType.BOOK)
                            }
                        }
                    }
                }
                // Every non-playing state ends the track. The book ends only when the context is
                // not a track about to change or just changed.
                PlayerEventListener.State.STOPPED, PlayerEventListener.State.PAUSED, PlayerEventListener.State.NONE, PlayerEventListener.State.UNKNOWN -> {
                    activeAudiobook?.let { (_, bookMetadata) ->
                        logAudiobookEvent("Did end listening to track", bookMetadata, PlayingState.STOPPED, PlayingStateType.TRACK)
                        if (state.context != AudiobookPlayerStateContext.TRACK_WILL_CHANGE && state.context != AudiobookPlayerStateContext.TRACK_DID_CHANGE) {
                            logAudiobookEvent("Did end listening to book", bookMetadata, PlayingState.STOPPED, PlayingStateType.BOOK)
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Both listeners are registered during construction, so events can arrive before the
     * constructor returns to its caller.
     */
    init {
        bookLibrary.addBooksAnalyticsListener(booksAnalyticsListener)
        bookLibrary.addAudiobookPlayerEventListener(audiobooksAnalyticsListener)
    }

    /**
     * No bookType is passed, so both ISBNs are attached and no media type is set. The event is
     * sent at once without a progress lookup.
     */
    public fun logEvent(eventName: String, metadata: BookMetadata) {
        val event = baseEvent(eventName = eventName, metadata = metadata)
        eventLogger.onEvent(event)
    }

    /**
     * If no metadata is found for the guid, nothing is logged. Caller attributes are set after the
     * base ones, so a matching key replaces the base value.
     */
    public fun logEvent(eventName: String, guid: Guid, bookType: BookType? = null, attributes: Map<String, String>? = null) {
        bookMetadataProvider.localMetadata(guid) { metadata ->
            if (metadata != null) {
                val event = baseEvent(eventName = eventName, metadata = metadata, bookType = bookType)
                if (attributes != null) {
                    for (key in attributes.keys) {
                        event.setAttribute(key, attributes[key])
                    }
                }
                eventLogger.onEvent(event)
            }
        }
    }

    /**
     * bookType null => epub and audiobook ISBNs, EPUB and EDITION => epub ISBN, AUDIOBOOK => audiobook ISBN.
     * The media type is set only when bookType is given.
     */
    private fun baseEvent(eventName: String, metadata: BookMetadata, bookType: BookType? = null): Event {
        // The bookType branch below picks which ISBNs and media type are attached. A BookType
        // other than the three listed gets neither.
        val event = Event.create(eventName)

        event.setAttribute("BookPublisher", metadata.publisherName)
        event.setAttribute("BookTitle", metadata.title)
        event.setAttribute("BookAuthor", metadata.author)

        // Library categories win and are sorted, so ["Fantasy", "Crime"] becomes "Crime, Fantasy".
        // Without them the extra metadata category is used, and otherwise an empty string.
        val bookCategories = bookLibraryCategories.categoriesForBook(metadata.guid)?.sorted()?.joinToString(", ") ?: metadata.extraMetadata?.category ?: ""
        event.setAttribute("BookCategories", bookCategories)

        // The e-book work id is preferred, and the audiobook one is used only when the e-book has
        // none.
        workId(metadata)?.let {
            event.setAttribute("BookWorkId", it)
        }

        // Only the first ISBN-13 entry is used. If none exists, the attribute is left off.
        fun addEpubIsbn() {
            metadata.externalIds?.find { it.identifierType == "ISBN-13" }?.identifier?.let {
                event.setAttribute("BookEpubISBN", it)
            }
        }
        fun addAudiobookIsbn() {
            metadata.audiobookExternalIds?.find { it.identifierType == "ISBN-13" }?.identifier?.let {
                event.setAttribute("BookAudioISBN", it)
            }
        }

        if (bookType == null) {
            addEpubIsbn()
            addAudiobookIsbn()
        } else {
            when (bookType) {
                BookType.EPUB -> {
                    event.setAttribute("BookMediaType", "epub")
                    addEpubIsbn()
                }
                BookType.AUDIOBOOK -> {
                    event.setAttribute("BookMediaType", "audio")
                    addAudiobookIsbn()
                }
                BookType.EDITION -> {
                    event.setAttribute("BookMediaType", "edition")
                    addEpubIsbn()
                }
                else -> {
                }
            }
        }

        return event
    }

    internal fun logEpubEvent(eventName: String, metadata: BookMetadata, pageNumber: Int? = null, totalPages: Int? = null) {
        // The positions callback yields two values; e-book events use the first for progress.
        bookLibrary.positions(metadata.guid) { marker, _ ->
            val event = baseEvent(eventName = eventName, metadata = metadata)
            // Page attributes need both numbers. Start and end events pass neither, so they carry
            // only progress.
            if (pageNumber != null && totalPages != null) {
                event.setAttribute("BookCurrentPage", pageNumber)
                event.setAttribute("BookTotalPages", totalPages)
            }
            if (marker != null) {
                event.setAttribute("BookProgress", formatProgress(marker.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * A repeat is dropped before any position lookup. Otherwise the new pair is stored before the
     * asynchronous logging below, so a second identical call arriving meanwhile is dropped too.
     */
    internal fun logAudiobookEvent(eventName: String, metadata: BookMetadata, playingState: PlayingState, playingStateType: PlayingStateType) {
        when (playingStateType) {
            PlayingStateType.TRACK -> {
                val trackState = latestTrackPlayingState
                // Example: after (A, PLAYING) a second (A, PLAYING) is skipped, but (A, STOPPED)
                // or (B, PLAYING) is logged and becomes the new reference.
                if (trackState != null && Pair(metadata.guid, playingState) == trackState) {
                    Log.debug(object : Log.LogMessage {
                        override fun message(): String {
                            return "Ignoring track event identical to the previous one: $latestTrackPlayingState"
                        }
                    })
                    return
                } else {
                    latestTrackPlayingState = metadata.guid to playingState
                }
            }
            PlayingStateType.BOOK -> {
                val bookState = latestBookPlayingState
                if (bookState != null && Pair(metadata.guid, playingState) == bookState) {
                    Log.debug(object : Log.LogMessage {
                        override fun message(): String {
                            return "Ignoring book event identical to the previous one: $latestBookPlayingState"
                        }
                    })
                    return
                } else {
                    latestBookPlayingState = metadata.guid to playingState
                }
            }
        }

        // Audiobook progress comes from the second positions value, unlike e-book events.
        bookLibrary.positions(metadata.guid) { _, position ->
            val event = baseEvent(eventName, metadata = metadata)
            if (position != null) {
                event.setAttribute("BookProgress", formatProgress(position.progress))
            }
            eventLogger.onEvent(event)
        }
    }

    /**
     * Returns null when neither id list has a work id entry, and baseEvent then omits the
     * attribute.
     */
    private fun workId(metadata: BookMetadata): String? {
        return epubWorkId(metadata) ?: audiobookWorkId(metadata)
    }

    private fun epubWorkId(metadata: BookMetadata): String? {
        return metadata.externalIds?.find { it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste" }?.identifier
    }

    private fun audiobookWorkId(metadata: BookMetadata): String? {
        return metadata.audiobookExternalIds?.find { it.identifierType == "custom:Kirjav\u00e4lityksen teostunniste" }?.identifier
    }

    /**
     * Converts a progress fraction to a rounded percent, so 0.456 gives 46. kotlin.math.round
     * sends ties to the even integer, so 0.125 gives 12.
     */
    private fun formatProgress(progress: Double): Int = round(progress * 100).toInt()
}
