/*
 * BookLibraryEntry tracks one remote book in up to three media forms (epub, audiobook and edition)
 * and drives their downloads. It holds no media objects of its own. Each read of state asks the
 * Delegate for the current Book, Audiobook or Editions and combines that with the entry's own
 * in-progress flags. A start call checks what is already on disk, then builds a BookDownload whose
 * anonymous listener updates that medium's flag and download field and forwards every event to
 * that medium's listener set, tagged with the caller's userInfo. The stop calls cancel the stored
 * download and reset the same flag and field, so start and stop for one medium share that state.
 */
package fi.selbenix.booklibrary.library

import android.content.Context
import android.content.Intent
import fi.selbenix.audiobooks.Audiobook
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.Position
import fi.selbenix.audiobooks.PositionPlaybackInfo
import fi.selbenix.audiobooks.PositionPlaybackNotAvailable
import fi.selbenix.books.Book
import fi.selbenix.booklibrary.Edition
import fi.selbenix.booklibrary.download.BookDownload
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.feed.RemoteBook
import fi.selbenix.common.Guid
import fi.selbenix.editions.Editions
import fi.selbenix.editions.OpenError

/**
 * The constructor's remoteBook fixes guid and kind for the entry's lifetime; later RemoteBook
 * updates may change other fields but never the guid.
 */
class BookLibraryEntry(private val delegate: Delegate, remoteBook: RemoteBook) {

    // region Companion object
    enum class State {
        /**
         * isOnDisk treats NOT_CREATED and UNDOWNLOADED as absent and the other three values as
         * present on disk.
         */
        NOT_CREATED,
        UNDOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED,
    }

    enum class PresentationState {
        NOT_PRESENTABLE,
        PRESENTABLE,
    }

    companion object {
        /**
         * The when has no else branch, so adding a State value is a compile error here until the
         * new value is classified.
         */
        fun isOnDisk(state: State): Boolean {
            return when (state) {
                State.NOT_CREATED, State.UNDOWNLOADED -> false
                State.PARTIALLY_DOWNLOADED,
                State.DOWNLOADING,
                State.DOWNLOADED -> {
                    true
                }
            }
        }
    }
    // endregion

    // region Properties
    val guid: Guid = remoteBook.guid
    /**
     * kind is handed unchanged to every BookDownload this entry creates.
     */
    val kind: MediaKind = remoteBook.kind

    var remoteBook: RemoteBook = remoteBook
        set(value) {
            // This throws IllegalStateException when the guid differs, because guid was captured
            // from the constructor and every delegate lookup is keyed on it.
            check(value.guid == field.guid)
            field = value
        }

    /**
     * This and the following media getters query the delegate on every access, so they reflect
     * replacements such as the fresh object returned from onVersionUpdated.
     */
    private val epub: Book?
        get() = delegate.epub(guid)
    private val audiobook: Audiobook?
        get() = delegate.audiobook(guid)

    private val edition: Edition?
        get() = remoteBook.edition
    private val editions: Editions?
        get() = delegate.editions()

    /**
     * Recomputed on each read from the current epub and the in-progress flag, so it can change
     * between two reads without any call on this entry.
     */
    val epubState: State
        get() = BookLibraryEntryState.epubState(
            epub,
            isGettingEpubDownloadInfo,
        )
    val audiobookState: State
        get() = BookLibraryEntryState.audiobookState(
            audiobook,
            isGettingAudiobookDownloadInfo,
        )
    /**
     * Unlike the other two states, this one also takes editionDownload, because edition progress
     * is held by the download object rather than by a delegate-held media object.
     */
    val editionState: State
        get() = BookLibraryEntryState.editionState(
            edition,
            editions,
            isGettingEditionDownloadInfo,
            editionDownload
        )
    val epubPresentationState: PresentationState
        get() = BookLibraryEntryState.epubPresentationState(
            epub,
        )
    val audiobookPresentationState: PresentationState
        get() = BookLibraryEntryState.audiobookPresentationState(
            audiobook,
        )
    val editionPresentationState: PresentationState
        get() = BookLibraryEntryState.editionPresentationState(
            edition,
            editions,
        )

    val epubLoadingState: Book.LoadingState?
        get() {
            return epub?.loadingState
        }

    val audiobookLoadingState: Audiobook.LoadingState?
        get() {
            return audiobook?.loadingState
        }

    /**
     * Null whenever no edition download is stored, which is the case after a completed, stopped or
     * failed edition download.
     */
    val editionLoadingState: Edition.LoadingState?
        get() = editionDownload?.editionLoadingState

    /**
     * Each flag is true only from onDownloadWillStart until the next callback of the same
     * download, or until the matching stop call.
     */
    private var isGettingEpubDownloadInfo = false
    private var isGettingAudiobookDownloadInfo = false
    private var isGettingEditionDownloadInfo = false

    /**
     * Each field holds the active BookDownload so the stop methods can cancel it; terminal
     * callbacks and stop calls reset it to null.
     */
    private var epubDownload: BookDownload? = null
    private var audiobookDownload: BookDownload? = null
    private var editionDownload: BookDownload? = null

    /**
     * Separate sets keep one medium's events away from another medium's observers, and the set
     * type ignores a repeated registration of the same listener.
     */
    private val epubListeners: MutableSet<Listener> = mutableSetOf()
    private val audiobookListeners: MutableSet<Listener> = mutableSetOf()
    private val editionListeners: MutableSet<Listener> = mutableSetOf()

    /**
     * An epub or audiobook counts as soon as its state is anything other than NOT_CREATED; the
     * edition counts only if the provider's downloaded list contains its uuid.
     */
    fun isAnythingOnDisk(): Boolean {
        if (epubState != State.NOT_CREATED || audiobookState != State.NOT_CREATED) {
            return true
        }

        // When editions or its provider is null this block is skipped and the result falls through
        // to false; a null edition yields contains(null).
        editions?.downloadedEditionsProvider?.downloadedEditions()?.let {
            return it.contains(edition?.uuid)
        }

        return false
    }

    /**
     * The same check as isAnythingOnDisk, but epub and audiobook must be DOWNLOADED rather than
     * merely created.
     */
    fun isAnythingFullyDownloaded(): Boolean {
        if (epubState == State.DOWNLOADED || audiobookState == State.DOWNLOADED) {
            return true
        }

        editions?.downloadedEditionsProvider?.downloadedEditions()?.let {
            return it.contains(edition?.uuid)
        }

        return false
    }

    /**
     * Only media the remote book offers are checked. With audio and epub offered, audio DOWNLOADED
     * and epub DOWNLOADING, the set is {DOWNLOADED, DOWNLOADING} and the result is false; with no
     * media offered the set is empty and all() returns true.
     */
    fun isFullyDownloaded(): Boolean {
        val states = mutableSetOf<State>()
        if (remoteBook.hasAudio) {
            states.add(audiobookState)
        }
        if (remoteBook.hasEpub) {
            states.add(epubState)
        }
        if (remoteBook.hasEdition) {
            states.add(editionState)
        }
        return states.all { it == State.DOWNLOADED }
    }

    fun isAnythingDownloading(): Boolean {
        return epubState == State.DOWNLOADING || audiobookState == State.DOWNLOADING || editionState == State.DOWNLOADING
    }

    fun epubIntent(context: Context): Intent? {
        // The local copy makes the delegate lookup happen once.
        val epub = epub
        return epub?.intentForReadingActivity(context)
    }

    fun existingAudiobookPlayer(): AudiobookPlayer? {
        // Returns null without asking the delegate when no audiobook exists.
        val audiobook = audiobook ?: return null
        return delegate.existingAudiobookPlayer(audiobook)
    }

    fun audiobookIntent(context: Context): Intent? {
        val audiobook = audiobook
        return audiobook?.intentForPlayerActivity(context)
    }

    fun playbackInfoAtPosition(position: Position): PositionPlaybackInfo {
        // Falls back to PositionPlaybackNotAvailable when there is no audiobook, so callers always
        // get a value.
        return audiobook?.playbackInfoAtPosition(position) ?: PositionPlaybackNotAvailable
    }

    /**
     * The locals read each getter once so both null checks smart-cast; when either is missing,
     * completion runs synchronously with EDITION_NOT_FOUND.
     */
    fun openEdition(context: Context, completion: (OpenError?) -> Unit) {
        val editions = editions
        val edition = edition
        if (editions != null && edition != null) {
            editions.editionPresenter.openEdition(edition.uuid, context, completion)
        } else {
            completion(OpenError.EDITION_NOT_FOUND)
        }
    }

    fun addEpubListener(listener: Listener) {
        epubListeners.add(listener)
    }

    fun removeEpubListener(listener: Listener) {
        epubListeners.remove(listener)
    }

    fun addAudiobookListener(listener: Listener) {
        audiobookListeners.add(listener)
    }

    fun removeAudiobookListener(listener: Listener) {
        audiobookListeners.remove(listener)
    }

    fun addEditionListener(listener: Listener) {
        editionListeners.add(listener)
    }

    fun removeEditionListener(listener: Listener) {
        editionListeners.remove(listener)
    }

    /**
     * A null from getOrCreateEpub reports onLoadStartFailed and starts nothing. An epub already on
     * disk reports onLoadCompleted immediately without any download.
     */
    fun startLoadingEpub(userInfo: Any? = null) {
        val epub = delegate.getOrCreateEpub(guid)
        if (epub == null) {
            notifyOnLoadStartFailed(epubListeners, userInfo)
            return
        }

        when (epub.diskState) {
            Book.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(epubListeners, userInfo)
            }
            Book.DiskState.PARTIALLY_DOWNLOADED -> {
                // A partial download that already has a loading state is stopped instead of
                // starting a second download, so a repeated call acts as a stop.
                if (epub.loadingState == null) {
                    startDownloadingEpub(epub, userInfo)
                } else {
                    epub.stopLoading()
                }
            }
            Book.DiskState.UNDOWNLOADED -> {
                startDownloadingEpub(epub, userInfo)
            }
            else -> {}
        }
    }

    /**
     * The listener closes over userInfo, so every event from this download carries the token that
     * the start call received.
     */
    private fun startDownloadingEpub(epub: Book, userInfo: Any?) {
        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingEpubDownloadInfo = true
                notifyOnLoadWillStart(epubListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEpubDownloadInfo = false
                notifyOnLoadDidStart(epubListeners, userInfo)
            }

            // Deletes the stale book and returns a fresh one for the download to continue with.
            // error() throws IllegalStateException if the delegate cannot create it, and no entry
            // listener is notified here.
            override fun onVersionUpdated(book: Any): Book {
                isGettingEpubDownloadInfo = false
                delegate.deleteEpub(book as Book)
                return delegate.getOrCreateEpub(guid) ?: error("could not create epub")
            }

            override fun onDownloadProgress() {
                isGettingEpubDownloadInfo = false
                notifyOnDownloadProgress(epubListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingEpubDownloadInfo = false
                notifyOnChangedPresentationState(epubListeners, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEpubDownloadInfo = false
                // The field is reset before listeners run, so a listener that reads state or
                // starts loading again sees no active download.
                epubDownload = null
                notifyOnLoadCompleted(epubListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadStopped(epubListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEpubDownloadInfo = false
                epubDownload = null
                notifyOnLoadFailed(epubListeners, failureReason, userInfo)
            }
        }

        // Without download requirements, the failure goes through the same listener, so callers
        // receive onLoadFailed with MISSING_METADATA synchronously.
        val downloadRequirements = delegate.downloadRequirements()
        if (downloadRequirements != null) {
            // startDownload runs inside also before the assignment, so a callback fired
            // synchronously during startDownload sees the previous epubDownload value.
            epubDownload = BookDownload(
                guid = guid,
                kind = kind,
                downloadRequirements = downloadRequirements,
                isFreelyAvailable = remoteBook.isFreelyAvailable,
                epub = epub,
                listener = listener
            ).also { it.startDownload() }
        } else {
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
        }
    }

    /**
     * Mirrors startLoadingEpub for the audiobook: start failure on null, immediate completion when
     * downloaded, stop when a partial download is already loading.
     */
    fun startLoadingAudiobook(userInfo: Any? = null) {
        val audiobook = delegate.getOrCreateAudiobook(guid)
        if (audiobook == null) {
            notifyOnLoadStartFailed(audiobookListeners, userInfo)
            return
        }

        when (audiobook.diskState) {
            Audiobook.DiskState.DOWNLOADED -> {
                notifyOnLoadCompleted(audiobookListeners, userInfo)
            }
            Audiobook.DiskState.PARTIALLY_DOWNLOADED -> {
                if (audiobook.loadingState == null) {
                    startDownloadingAudiobook(audiobook, userInfo)
                } else {
                    audiobook.stopLoading()
                }
            }
            Audiobook.DiskState.UNDOWNLOADED -> {
                startDownloadingAudiobook(audiobook, userInfo)
            }
            else -> {}
        }
    }

    private fun startDownloadingAudiobook(audiobook: Audiobook, userInfo: Any?) {
        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingAudiobookDownloadInfo = true
                notifyOnLoadWillStart(audiobookListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingAudiobookDownloadInfo = false
                notifyOnLoadDidStart(audiobookListeners, userInfo)
                // Presentation state may also be updated at start, notify if so.
                if ((book as Audiobook).presentationState == Audiobook.PresentationState.PRESENTABLE) {
                    notifyOnChangedPresentationState(audiobookListeners, userInfo)
                }
            }

            override fun onVersionUpdated(book: Any): Audiobook {
                isGettingAudiobookDownloadInfo = false
                delegate.deleteAudiobook(book as Audiobook)
                // After the cast on the previous line, book is smart-cast to Audiobook, so its own
                // guid is used for recreation rather than the entry's guid.
                return delegate.getOrCreateAudiobook(book.guid) ?: error("could not create audiobook")
            }

            override fun onDownloadProgress() {
                isGettingAudiobookDownloadInfo = false
                notifyOnDownloadProgress(audiobookListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingAudiobookDownloadInfo = false
                notifyOnChangedPresentationState(audiobookListeners, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingAudiobookDownloadInfo = false
                audiobookDownload = null
                notifyOnLoadCompleted(audiobookListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingAudiobookDownloadInfo = false
                audiobookDownload = null
                notifyOnLoadStopped(audiobookListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingAudiobookDownloadInfo = false
                audiobookDownload = null

                notifyOnLoadFailed(audiobookListeners, failureReason, userInfo)
            }
        }

        val downloadRequirements = delegate.downloadRequirements()
        if (downloadRequirements != null) {
            audiobookDownload = BookDownload(
                guid = guid,
                kind = kind,
                downloadRequirements = downloadRequirements,
                isFreelyAvailable = remoteBook.isFreelyAvailable,
                audiobook = audiobook,
                listener = listener
            ).also { it.startDownload() }
        } else {
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
        }
    }

    /**
     * Editions being unavailable counts as a start failure, and an edition whose uuid is already
     * listed as downloaded completes without a download.
     */
    fun startLoadingEdition(userInfo: Any? = null) {
        val editions = editions
        if (editions == null) {
            notifyOnLoadStartFailed(editionListeners, userInfo)
            return
        }

        if (editions.downloadedEditionsProvider.downloadedEditions().contains(edition?.uuid)) {
            notifyOnLoadCompleted(editionListeners, userInfo)
            return
        }

        // edition may be null here and is passed to BookDownload as is. There is no partial or
        // in-progress check, so each call builds a new download and replaces editionDownload.
        val edition = edition

        val listener = object : BookDownload.Listener {
            override fun onDownloadWillStart() {
                isGettingEditionDownloadInfo = true
                notifyOnLoadWillStart(editionListeners, userInfo)
            }

            override fun onDownloadDidStart(book: Any) {
                isGettingEditionDownloadInfo = false
                notifyOnLoadDidStart(editionListeners, userInfo)
            }

            // Editions are not deleted and recreated on a version change; the same object is
            // handed back.
            override fun onVersionUpdated(book: Any): Any {
                isGettingEditionDownloadInfo = false
                return book
            }

            override fun onDownloadProgress() {
                isGettingEditionDownloadInfo = false
                notifyOnDownloadProgress(editionListeners, userInfo)
            }

            override fun onChangedPresentationState() {
                isGettingEditionDownloadInfo = false
                notifyOnChangedPresentationState(editionListeners, userInfo)
            }

            override fun onDownloadCompleted() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadCompleted(editionListeners, userInfo)
            }

            override fun onDownloadStopped() {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadStopped(editionListeners, userInfo)
            }

            override fun onDownloadFailed(failureReason: FailureReason) {
                isGettingEditionDownloadInfo = false
                editionDownload = null
                notifyOnLoadFailed(editionListeners, failureReason, userInfo)
            }
        }

        // Same requirements check as for the other media, failing with MISSING_METADATA through
        // the listener.
        val downloadRequirements = delegate.downloadRequirements()
        if (downloadRequirements != null) {
            editionDownload = BookDownload(
                guid = guid,
                kind = kind,
                downloadRequirements = downloadRequirements,
                isFreelyAvailable = remoteBook.isFreelyAvailable,
                edition = edition,
                editions = editions,
                listener = listener
            ).also { it.startDownload() }
        } else {
            listener.onDownloadFailed(FailureReason.MISSING_METADATA)
        }
    }

    /**
     * The flag and field are reset whether or not cancel leads to an onDownloadStopped callback.
     */
    fun stopLoadingEpub() {
        isGettingEpubDownloadInfo = false
        epubDownload?.cancel()
        epubDownload = null
    }

    fun stopLoadingAudiobook() {
        isGettingAudiobookDownloadInfo = false
        audiobookDownload?.cancel()
        audiobookDownload = null
    }

    fun stopLoadingEdition() {
        isGettingEditionDownloadInfo = false
        editionDownload?.cancel()
        editionDownload = null
    }

    /**
     * Stops the epub, audiobook and edition downloads in that order, each independently.
     */
    fun stopLoading() {
        stopLoadingEpub()
        stopLoadingAudiobook()
        stopLoadingEdition()
    }

    /**
     * Deletion goes through the delegate by guid and does not cancel epubDownload.
     */
    fun deleteEpub() {
        delegate.deleteEpub(guid)
    }

    fun deleteAudiobook() {
        delegate.deleteAudiobook(guid)
    }

    /**
     * Does nothing when the remote book has no edition.
     */
    fun deleteEdition() {
        edition?.let {
            delegate.deleteEdition(it)
        }
    }

    /**
     * Whole-entry deletion is left to the delegate and keyed by guid.
     */
    fun delete() {
        delegate.delete(guid)
    }

    private fun notifyOnLoadStartFailed(listeners: Set<Listener>, userInfo: Any?) {
        // The toSet copy lets a listener add or remove itself during the callback without a
        // ConcurrentModificationException on the live set. The other notify helpers do the same.
        listeners.toSet().forEach { listener ->
            listener.onLoadStartFailed(this, userInfo)
        }
    }

    private fun notifyOnLoadWillStart(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onLoadWillStart(this, userInfo)
        }
    }

    private fun notifyOnLoadDidStart(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onLoadDidStart(this, userInfo)
        }
    }

    private fun notifyOnDownloadProgress(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onDownloadProgress(this, userInfo)
        }
    }

    private fun notifyOnChangedPresentationState(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onChangedPresentationState(this, userInfo)
        }
    }

    private fun notifyOnLoadCompleted(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onLoadCompleted(this, userInfo)
        }
    }

    private fun notifyOnLoadStopped(listeners: Set<Listener>, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onLoadStopped(this, userInfo)
        }
    }

    private fun notifyOnLoadFailed(listeners: Set<Listener>, failureReason: FailureReason, userInfo: Any?) {
        listeners.toSet().forEach { listener ->
            listener.onLoadFailed(this, failureReason, userInfo)
        }
    }

    /**
     * Every field here is a computed property, so building the string triggers delegate lookups
     * for all three media.
     */
    override fun toString(): String {
        return "BookLibraryEntry(" +
            "guid=$guid, " +
            "epubState=$epubState, " +
            "epubLoadingState=$epubLoadingState, " +
            "epubPresentationState=$epubPresentationState, " +
            "audiobookState=$audiobookState, " +
            "audiobookLoadingState=$audiobookLoadingState, " +
            "audiobookPresentationState=$audiobookPresentationState, " +
            "editionState=$editionState, " +
            "editionLoadingState=$editionLoadingState, " +
            "editionPresentationState=$editionPresentationState" +
            ")"
    }
    // endregion

    // region Listener
    interface Listener {
        /**
         * Every callback receives this entry and the userInfo given to the start call that began
         * the load; onLoadStartFailed fires when the delegate cannot supply the media object or
         * editions.
         */
        fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        /**
         * Also fires with no download at all when the medium is already on disk at start.
         */
        fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?)
        fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?)
    }
    // endregion

    // region Delegate
    interface Delegate {
        /**
         * The delegate owns storage of all media objects; the entry asks it on each access and
         * caches nothing.
         */
        fun epub(guid: Guid): Book?
        fun audiobook(guid: Guid): Audiobook?
        fun editions(): Editions?
        fun downloadRequirements(): BookDownload.DownloadRequirements?
        fun getOrCreateEpub(guid: Guid): Book?
        fun getOrCreateAudiobook(guid: Guid): Audiobook?
        fun deleteEpub(guid: Guid)
        /**
         * The object overloads are used from onVersionUpdated to remove one specific stale
         * instance, while the guid overloads serve the public delete calls.
         */
        fun deleteEpub(epub: Book)
        fun deleteAudiobook(guid: Guid)
        fun deleteAudiobook(audiobook: Audiobook)
        fun deleteEdition(edition: Edition)
        fun delete(guid: Guid)
        /**
         * Consulted only after an audiobook has been found for this guid.
         */
        fun existingAudiobookPlayer(audiobook: Audiobook): AudiobookPlayer?
    }
    // endregion
}
