/*
 * Turns requests to download or open an EPUB, audiobook or edition into actions on a
 * BookLibraryEntry. Each open request is recorded as the single pending entry. If the format is
 * not yet presentable, loading starts, and the request waits until startOpeningBookIfPending is
 * called again with the same entry and type. Once the format is presentable, an audiobook may
 * first go through a synced-position prompt. Every open then gets a token, passes an access check
 * and the host's BookOpening hook, and only then starts an activity or opens an edition. A shared
 * internal listener, attached by register, updates the reading list, records access dates and
 * posts download analytics.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import fi.selbenix.audiobooks.ListeningBehaviorAlertForDownload
import fi.selbenix.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.audiobooks.ListeningBehaviorShowPlayer
import fi.selbenix.audiobooks.ListeningDownloadChoiceDownload
import fi.selbenix.audiobooks.ListeningDownloadChoicePlay
import fi.selbenix.audiobooks.Position
import fi.selbenix.audiobooks.SyncedAudioPositionAlertFactory
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningImpl
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.extensions.bookForOpening
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.utils.RichieErrorReporting

/**
 * Holds at most one pending open request at a time, so a later open call replaces an earlier one
 * that has not yet gone through.
 */
internal class BookLoadingController(
    private val bookLibrary: BookLibrary,
    private val tokenProvider: TokenProvider,
    bookOpening: BookOpening?,
    private val readingListController: ReadingListController,
    internal val lastAccessedStore: LastAccessedStore,
    private val bookOpeningAccessCheck: BookOpeningAccessCheck
) {
    /**
     * Identifies an open request by entry and format, because one entry can hold an EPUB, an
     * audiobook and an edition.
     */
    private data class PendingEntry(
        val entry: BookLibraryEntry,
        val type: BookType
    )

    /**
     * Falls back to BookOpeningImpl when the host passes no BookOpening, so
     * openBookIfAllowedByHost can call its hooks without null checks.
     */
    internal val bookOpening: BookOpening = bookOpening ?: BookOpeningImpl()

    /**
     * For each of the three formats, attaches the caller's listener and then this controller's
     * shared listener.
     */
    fun register(
        libraryEntry: BookLibraryEntry,
        epubListener: BookLibraryEntry.Listener,
        audiobookListener: BookLibraryEntry.Listener,
        editionListener: BookLibraryEntry.Listener
    ) {
        addEpubListener(libraryEntry, epubListener)
        addAudiobookListener(libraryEntry, audiobookListener)
        addEditionListener(libraryEntry, editionListener)
    }

    /**
     * Detaches the three listeners passed in; a null entry returns without doing anything.
     */
    fun unregister(
        libraryEntry: BookLibraryEntry?,
        epubListener: BookLibraryEntry.Listener,
        audiobookListener: BookLibraryEntry.Listener,
        editionListener: BookLibraryEntry.Listener
    ) {
        if (libraryEntry == null) {
            return
        }
        removeEpubListener(libraryEntry, epubListener)
        removeAudiobookListener(libraryEntry, audiobookListener)
        removeEditionListener(libraryEntry, editionListener)
    }

    /**
     * Starts a download for offline use and leaves a download already in progress alone. The
     * AnalyticsInfo tag passed as user info is what makes the shared listener post start and
     * finish events; loads started by the open methods carry no tag.
     */
    fun loadEpub(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.epubState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        libraryEntry.startLoadingEpub(AnalyticsInfo(BookType.EPUB, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Records the request as pending first, so startOpeningBookIfPending accepts it now or on a
     * later call. A null loading state means nothing has started, so loading begins; any other
     * state goes straight to the open check, which stops early if the EPUB is not yet presentable.
     */
    fun openEpub(libraryEntry: BookLibraryEntry, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        // Replaces any earlier pending request, whatever its entry or type.
        pendingEntry = PendingEntry(libraryEntry, BookType.EPUB)
        when (libraryEntry.epubLoadingState) {
            null -> libraryEntry.startLoadingEpub()
            else -> startOpeningBookIfPending(libraryEntry, BookType.EPUB, activity)
        }
    }

    fun loadAudiobook(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.audiobookState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        libraryEntry.startLoadingAudiobook(AnalyticsInfo(BookType.AUDIOBOOK, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Unlike openEpub, this checks presentation state first, so a presentable audiobook goes to
     * the open check at once. If only part of it is downloaded, the rest of the download is then
     * started without an analytics tag.
     */
    fun openAudiobook(libraryEntry: BookLibraryEntry, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        pendingEntry = PendingEntry(libraryEntry, BookType.AUDIOBOOK)

        when (libraryEntry.audiobookPresentationState) {
            BookLibraryEntry.PresentationState.PRESENTABLE -> {
                startOpeningBookIfPending(libraryEntry, BookType.AUDIOBOOK, activity)
                // Runs after the open check, so the open does not wait for the remaining download.
                if (libraryEntry.audiobookState == BookLibraryEntry.State.PARTIALLY_DOWNLOADED) {
                    libraryEntry.startLoadingAudiobook()
                }
            }
            else -> when (libraryEntry.audiobookLoadingState) {
                // Not presentable and nothing loading yet: start loading and keep the request
                // pending.
                null -> libraryEntry.startLoadingAudiobook()
                else -> startOpeningBookIfPending(libraryEntry, BookType.AUDIOBOOK, activity)
            }
        }
    }

    fun loadEdition(libraryEntry: BookLibraryEntry) {
        if (libraryEntry.editionState == BookLibraryEntry.State.DOWNLOADING) {
            Log.debug { "Already downloading." }
            return
        }
        libraryEntry.startLoadingEdition(AnalyticsInfo(BookType.EDITION, AnalyticsInfo.EventClass.OFFLINE_DOWNLOAD))
    }

    /**
     * Follows the same pattern as openAudiobook, without the partial-download step.
     */
    fun openEdition(libraryEntry: BookLibraryEntry, activity: Activity?) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }
        pendingEntry = PendingEntry(libraryEntry, BookType.EDITION)
        when (libraryEntry.editionPresentationState) {
            BookLibraryEntry.PresentationState.PRESENTABLE -> {
                startOpeningBookIfPending(libraryEntry, BookType.EDITION, activity)
            }
            else -> when (libraryEntry.editionLoadingState) {
                null -> libraryEntry.startLoadingEdition()
                else -> startOpeningBookIfPending(libraryEntry, BookType.EDITION, activity)
            }
        }
    }

    /**
     * Proceeds only when the entry and type equal the pending request, no position alert is
     * showing for them, and the format is presentable. Example: openEpub on entry A, then
     * openAudiobook on entry B; a later call for A as EPUB does nothing, because B's request
     * replaced A's.
     */
    fun startOpeningBookIfPending(
        bookLibraryEntry: BookLibraryEntry,
        type: BookType,
        activity: Activity?
    ) {
        if (activity == null) {
            Log.warn { "No activity attached!" }
            return
        }

        // The breadcrumb is added before the pending check, so it is recorded even for calls that
        // end up doing nothing.
        RichieErrorReporting.addBreadcrumb("Book guid: ${bookLibraryEntry.guid}")
        if (pendingEntryMatches(bookLibraryEntry, type)) {
            // Don't continue if this book is already prompted
            if (promptedEntryMatches(bookLibraryEntry, type)) {
                return
            }

            // A format that is not yet presentable keeps its pending request, so a later call can
            // still open it.
            if (isPresentable(bookLibraryEntry, type)) {
                when (type) {
                    BookType.AUDIOBOOK -> {
                        // The position lookup runs only when no player exists for this entry and
                        // the media kind is not ALBUM. Otherwise the book opens with no start
                        // position.
                        if (
                            bookLibraryEntry.existingAudiobookPlayer() == null &&
                            bookLibraryEntry.kind != MediaKind.ALBUM
                        ) {
                            checkAudiobookPositionAndOpen(bookLibraryEntry, activity, type)
                        } else {
                            continueOpening(bookLibraryEntry, type, activity)
                        }
                    }
                    BookType.EPUB, BookType.EDITION -> continueOpening(bookLibraryEntry, type, activity)
                }
            }
        }
    }

    /**
     * Clears the prompted marker so the next startOpeningBookIfPending call for that request is no
     * longer blocked; the pending request itself is kept.
     */
    fun clearPromptState() {
        promptedPendingEntry = null
    }

    /**
     * Clears the pending request before the asynchronous token and access steps, so a repeat call
     * for the same entry during those steps finds nothing pending and does not start a second
     * open.
     */
    private fun continueOpening(bookLibraryEntry: BookLibraryEntry, type: BookType, activity: Activity, position: Position? = null) {
        pendingEntry = null
        startOpeningBook(bookLibraryEntry, type, activity, position)
    }

    /**
     * Asks ListeningPositionController how listening should resume and handles three outcomes: a
     * download alert, a choice between positions, or opening the player at a given position.
     */
    private fun checkAudiobookPositionAndOpen(bookLibraryEntry: BookLibraryEntry, activity: Activity, type: BookType) {
        listeningPositionController.listeningBehaviorForBookLibraryEntry(bookLibraryEntry).subscribeBy { listeningBehavior ->
            when (listeningBehavior) {
                is ListeningBehaviorAlertForDownload -> {
                    // Marks this request as prompted so startOpeningBookIfPending ignores it while
                    // the alert is up. doFinally clears the marker once the alert's Single ends,
                    // whether by success, error or disposal.
                    promptedPendingEntry = pendingEntry
                    val positionAlertSingle = SyncedAudioPositionAlertFactory
                        .alertForDownload(listeningBehavior.downloadChoicePrompt, activity)
                        .doFinally {
                            promptedPendingEntry = null
                        }
                    // A Download choice ends here without opening anything; a Play choice opens at
                    // the position it carries.
                    positionAlertSingle.subscribeBy({ }, { choice ->
                        when (choice) {
                            is ListeningDownloadChoiceDownload -> {
                                // The player is not opened for this choice
                            }
                            is ListeningDownloadChoicePlay -> continueOpening(bookLibraryEntry, type, activity, choice.position)
                        }
                    })
                }
                is ListeningBehaviorPromptForPositionChoice -> {
                    // Marks the request as prompted in the same way as the download alert; the
                    // chosen position is passed on to the player intent.
                    promptedPendingEntry = pendingEntry
                    val promptSingle = SyncedAudioPositionAlertFactory
                        .alertForPositionChoice(listeningBehavior.prompt, activity)
                        .doFinally {
                            promptedPendingEntry = null
                        }

                    promptSingle.subscribeBy({ }, { position -> continueOpening(bookLibraryEntry, type, activity, position) })
                }
                // A second call that came while the lookup ran finds the request already taken.
                is ListeningBehaviorShowPlayer -> if (pendingEntryMatches(bookLibraryEntry, type)) continueOpening(bookLibraryEntry, type, activity, listeningBehavior.position)
            }
        }
    }

    /**
     * Starts the open chain: token, then access check, then host approval, each handing its result
     * on through a callback.
     */
    private fun startOpeningBook(
        bookLibraryEntry: BookLibraryEntry,
        type: BookType,
        activity: Activity,
        position: Position? = null
    ) {
        executeIfAllowed(bookLibraryEntry) { token ->
            openBookIfHasAccess(bookLibraryEntry, type, activity, token, position)
        }
    }

    /**
     * A freely available book skips the token request and passes null. Any other book asks the
     * TokenProvider, using the entry's UUID and a BOOK_DOWNLOAD trigger, and passes on whatever
     * token comes back.
     */
    private fun executeIfAllowed(
        bookLibraryEntry: BookLibraryEntry,
        completion: (str: String?) -> Unit
    ) {
        if (bookLibraryEntry.remoteBook.isFreelyAvailable) {
            completion(null)
        } else {
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(bookLibraryEntry.guid.uuid),
                TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD
            ) {
                val token = it
                completion(token)
            }
        }
    }

    /**
     * Builds the Book from the library and lets the access check turn the token into a
     * BookOpeningPolicy.
     */
    private fun openBookIfHasAccess(
        bookLibraryEntry: BookLibraryEntry,
        type: BookType,
        activity: Activity,
        token: String?,
        position: Position? = null
    ) {
        val book = bookLibrary.bookForOpening(bookLibraryEntry)
        bookOpeningAccessCheck.checkAccess(book, token) { policy ->
            openBookIfAllowedByHost(book, type, bookLibraryEntry, activity, policy, position)
        }
    }

    /**
     * The host may replace the policy. DENY stops the open here, leaving only a debug log with the
     * denial reason.
     */
    private fun openBookIfAllowedByHost(
        book: Book,
        type: BookType,
        bookLibraryEntry: BookLibraryEntry,
        activity: Activity,
        policy: BookOpeningPolicy,
        position: Position? = null
    ) {
        bookOpening.onWillOpenBook(book, policy) { newPolicy ->
            if (newPolicy == BookOpeningPolicy.DENY) {
                Log.debug { "Book opening denied, reason: " + newPolicy.denialReason }
                return@onWillOpenBook
            }

            Log.debug { "Book opening allowed." }

            when (type) {
                BookType.EPUB -> {
                    val intent = bookLibraryEntry.epubIntent(activity)
                    if (intent != null) {
                        // The access date is set only when an intent exists. It is set just before
                        // the activity starts, and onDidOpenBook is called after startActivity.
                        lastAccessedStore.setLastAccessDate(book.guid)
                        activity.startActivity(intent)
                        bookOpening.onDidOpenBook(book, type)
                    }
                }
                BookType.AUDIOBOOK -> {
                    val intent = bookLibraryEntry.audiobookIntent(activity)
                    if (intent != null) {
                        lastAccessedStore.setLastAccessDate(book.guid)
                        // Carries the position from the prompt or from the player lookup. It is
                        // null when no lookup ran, for example when a player already exists or the
                        // kind is ALBUM.
                        intent.putExtra("audio_start_position_key", position)
                        activity.startActivity(intent)
                        bookOpening.onDidOpenBook(book, type)
                    }
                }
                BookType.EDITION -> {
                    // Editions open through the entry itself. A null result means success, which
                    // logs the edition event and calls onDidOpenBook; any other result is logged
                    // as an error.
                    bookLibraryEntry.openEdition(activity) { result ->
                        when (result) {
                            null -> {
                                EditionsEventLogger.onDidOpenEdition(bookLibraryEntry)
                                bookOpening.onDidOpenBook(book, type)
                            }
                            else -> Log.error { "Could not open edition: $result" }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set by the open methods and cleared by continueOpening; one slot is shared across all
     * entries and types.
     */
    private var pendingEntry: PendingEntry? = null
    /**
     * Non-null while a position alert for that request is showing.
     */
    private var promptedPendingEntry: PendingEntry? = null

    /**
     * Returns false when nothing is pending, because the non-null entry never equals null.
     */
    private fun pendingEntryMatches(entry: BookLibraryEntry, type: BookType): Boolean {
        return entry == pendingEntry?.entry && type == pendingEntry?.type
    }

    private fun promptedEntryMatches(entry: BookLibraryEntry, type: BookType): Boolean {
        return entry == promptedPendingEntry?.entry && type == promptedPendingEntry?.type
    }

    /**
     * Each type is checked against its own presentation state, and only PRESENTABLE counts.
     */
    private fun isPresentable(entry: BookLibraryEntry, type: BookType): Boolean {
        return when (type) {
            BookType.AUDIOBOOK -> entry.audiobookPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EPUB -> entry.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
            BookType.EDITION -> entry.editionPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE
        }
    }

    private fun addEpubListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.addEpubListener(listener)
        libraryEntry.addEpubListener(this.listener)
    }

    private fun addAudiobookListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.addAudiobookListener(listener)
        libraryEntry.addAudiobookListener(this.listener)
    }

    private fun addEditionListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.addEditionListener(listener)
        libraryEntry.addEditionListener(this.listener)
    }

    private fun removeEpubListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeEpubListener(listener)
    }

    private fun removeAudiobookListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeAudiobookListener(listener)
    }

    private fun removeEditionListener(libraryEntry: BookLibraryEntry, listener: BookLibraryEntry.Listener) {
        libraryEntry.removeEditionListener(listener)
    }

    /**
     * Shared by every registered entry and format. It tells explicit downloads apart from loads
     * started by the open methods through the userInfo value.
     */
    private val listener = object : BookLibraryEntry.Listener {
        override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            // Adds the book to the reading list only when the TokenProvider already holds a token;
            // without one, the load goes ahead without that update.
            if (tokenProvider.hasToken) {
                readingListController.addToReadingList(bookLibraryEntry.guid)
            }
        }

        override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {}

        override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {}

        override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {}

        // Every started load updates the access date. Only loads tagged with AnalyticsInfo, which
        // only this class's load methods supply, post the start event.
        override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            lastAccessedStore.setLastAccessDate(bookLibraryEntry.guid)
            if (userInfo is AnalyticsInfo) {
                postEvent(
                    "Did start offline book download", bookLibraryEntry.guid, userInfo.bookMediaType
                )
            }
        }

        override fun onLoadFailed(
            bookLibraryEntry: BookLibraryEntry,
            failureReason: FailureReason,
            userInfo: Any?
        ) {}

        override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            if (userInfo is AnalyticsInfo) {
                postEvent(
                    "Did finish offline book download", bookLibraryEntry.guid, userInfo.bookMediaType
                )
            }
            // Library listeners are notified on every completed load, whether tagged or not.
            BookLibraryHolder.notifyListenersOnLibraryUpdated(bookLibrary)
        }

        override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {}
    }

    /**
     * Private tag passed as load user info. Because the type is private, only this controller's
     * load calls can produce it.
     */
    private data class AnalyticsInfo(
        val bookMediaType: BookType,
        val eventClass: EventClass
    ) {
        enum class EventClass {
            OFFLINE_DOWNLOAD
        }
    }

    /**
     * Resolved once, when the controller is built. postEvent reads the logger through a callback
     * and skips the event when no logger value is present.
     */
    private val eventLogger = Provider.bookEventLogger
    /**
     * Built with the same library and used only for audiobook position lookups.
     */
    private val listeningPositionController = ListeningPositionController(bookLibrary)

    private fun postEvent(eventName: String, guid: Guid, bookType: BookType) {
        eventLogger.get { it.value?.logEvent(eventName, guid, bookType) }
    }
}
