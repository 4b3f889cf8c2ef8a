/*
 * Keeps an in-memory list of audiobooks, each stored in its own guid-named directory under one
 * folder, and holds at most one AudiobookPlayer at a time. startLoadingAudiobooksFromDisk scans
 * the folder and loads playing positions on the file-system executor. It then hands the result to
 * the main-thread executor, which appends the books and calls the load listeners; createAudiobook
 * refuses to run before that point. Deleting a book invalidates its player, stops its loading,
 * drops its stored position and removes its directory in the background. State changes from every
 * player created here reach the registered PlayerEventListeners through one shared forwarder.
 */
package fi.selbenix.audiobooks

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import java.io.File
import java.util.concurrent.Executor

class AudiobookLibrary(private val audiobooksDirectory: File, private val deletionTempDirectory: File,
                       private val audiobookFactory: AudiobookFactory, private val fileSystemExecutor: Executor,
                       private val mainThreadExecutor: Executor, private val context: Context) {

    /**
     * The shared positions file sits inside the books directory, so loadBooks must skip it rather
     * than delete it as an unknown file.
     */
    private val playingPositionsFile = FileProvider.playingPositionsFile(audiobooksDirectory)
    internal val playingPositionPersister = PlayingPositionPersister(playingPositionsFile, mainThreadExecutor, fileSystemExecutor)

    private var audiobookPlayer: AudiobookPlayer? = null
    private val books = mutableListOf<Audiobook>()

    private val listeners = mutableListOf<() -> Unit>()

    /**
     * hasStartedLoadingBooks stops a second scan from starting. hasLoadedBooks turns true only on
     * the main-thread executor after the scan has finished, and it gates createAudiobook.
     */
    private var hasStartedLoadingBooks = false
    private var hasLoadedBooks = false

    val hasLoadedAudiobooksFromDisk: Boolean get() = hasLoadedBooks

    private val playerAnalyticsEventListeners = PlayerAnalyticsEventMultiListener()
    private val playerAnalyticsEventReceiver = PlayerAnalyticsEventReceiver(context, mainThreadExecutor, playerAnalyticsEventListeners)

    private val playerEventListeners = mutableSetOf<PlayerEventListener>()

    /**
     * A single forwarder is attached to every player built here, and it fans each state change out
     * to the current playerEventListeners.
     */
    private val playerEventListenerForwarder = object : PlayerEventListener {
        override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
            // Copy the list because new listeners can be added or removed from within a callback leading
            // to a ConcurrentModificationException
            val playerEventListeners = this@AudiobookLibrary.playerEventListeners.toSet()
            for (listener in playerEventListeners) {
                listener.onPlaybackStateChanged(audiobookPlayer, state)
            }
        }
    }

    /**
     * Returns a snapshot copy, so callers iterating it are unaffected by later adds or removals.
     */
    val audiobooks: List<Audiobook>
        get() = books.toList()

    /**
     * Duplicates are detected with equals, so registering the same lambda instance twice leaves
     * one entry.
     */
    fun addListener(listener: () -> Unit) {
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
    }

    fun startLoadingAudiobooksFromDisk() {
        if (hasStartedLoadingBooks) {
            return
        }
        hasStartedLoadingBooks = true

        // The scan and the position migration run off the main thread, and loadBooks asserts this.
        // Only the list mutation and the listener calls go back to the main-thread executor.
        fileSystemExecutor.execute {
            val audiobooks: MutableList<Audiobook> = loadBooks(audiobooksDirectory)
            // Each guid is paired with the path of its per-book position file, so the persister
            // can migrate those files before loadPositions reads the shared file.
            val bookGuids = audiobooks.map { book -> Pair(book.guid, FileProvider.playingPositionFile(pathForGuid(book.guid))) }
            playingPositionPersister.migratePlayingPositionsIfNeeded(bookGuids)
            playingPositionPersister.loadPositions()
            mainThreadExecutor.execute {
                hasLoadedBooks = true
                if (books.isNotEmpty()) {
                    Log.warn { "Books have been loaded previously" }
                }
                books.addAll(audiobooks)
                postOnLoadedAudiobooksFromDisk()
            }
        }
    }

    /**
     * Each subdirectory is one book. A directory the factory returns null for is deleted with its
     * contents, and any plain file other than the positions file is deleted too. A null listFiles
     * result, as for a missing or unreadable directory, yields an empty list.
     */
    private fun loadBooks(directory: File): MutableList<Audiobook> {
        Assertions.assertNotMainThread()
        val loadedBooks = mutableListOf<Audiobook>()
        val files = directory.listFiles()
        if (files != null) {
            val ignoredFiles = listOf(playingPositionsFile)
            for (file in files) {
                if (file.isDirectory) {
                    val audiobook = audiobookFactory.loadAudiobook(file)
                    if (audiobook != null) {
                        loadedBooks.add(audiobook)
                    } else {
                        Log.warn("Error loading book from disk, deleting: ${file.absolutePath}")
                        Helpers.deleteDirectory(file)
                    }
                } else if (ignoredFiles.contains(file).not()) {
                    Log.warn("Unknown file, deleting: ${file.absolutePath}: ${file.length()}")
                    file.delete()
                }
            }
        }
        return loadedBooks
    }

    /**
     * Returns null if loading hasn't finished, if the guid is already in the list, or if the
     * directory can't be created. An existing directory is reused as it is.
     */
    fun createAudiobook(guid: Guid): Audiobook? {
        if (hasLoadedBooks.not()) {
            Log.error("Cannot create books before books have been loaded from disk")
            return null
        }
        if (audiobook(guid) != null) {
            Log.error("Book with guid '$guid' exists already.")
            return null
        }
        val bookDir = pathForGuid(guid)
        if (bookDir.exists().not() && bookDir.mkdirs().not()) {
            return null
        }
        val audiobook = audiobookFactory.newAudiobook(guid, bookDir)
        books.add(audiobook)
        return audiobook
    }

    fun audiobook(guid: Guid): Audiobook? {
        return books.firstOrNull { book -> book.guid == guid }
    }

    /**
     * Throws if hard assertions are enabled and the book is not in the list; otherwise it logs a
     * stack trace and returns. The player for this book is dropped first, then loading is stopped
     * and the stored position removed. The directory is scheduled for deletion before the book is
     * invalidated and removed from the list.
     */
    fun deleteAudiobook(audiobook: Audiobook) {
        if (books.contains(audiobook).not()) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "This should not happen, please inspect this stack trace" }
            DebugUtils.printStackTrace(2)
            return
        }
        if (audiobookPlayer != null && audiobookPlayer?.audiobook?.guid == audiobook.guid) {
            audiobookPlayer?.invalidate()
            audiobookPlayer = null
        }

        if (audiobook.loadingState != null) {
            audiobook.stopLoading()
        }

        playingPositionPersister.removePosition(audiobook.guid)
        deleteAudiobookDirectoryInBackground(pathForGuid(audiobook.guid))
        audiobook.invalidate()

        books.remove(audiobook)
    }

    /**
     * Positions are looked up by the guid's string form. The callback receives null when nothing
     * is stored.
     */
    fun playingPositionForAudiobook(guid: Guid, positionCallback: (Position?) -> Unit) {
        playingPositionPersister.readStoredPosition(guid.toString(), positionCallback)
    }

    fun playingPositionsForAudiobook(guids: List<Guid>, positionsCallback: (Map<Guid, Position>) -> Unit) {
        playingPositionPersister.readStoredPositions(guids, positionsCallback)
    }

    /**
     * True only when the current player has the same guid and is not invalidated; books are
     * compared by guid, not by identity.
     */
    fun hasAudiobookPlayer(audiobook: Audiobook): Boolean {
        return audiobookPlayer?.let { player ->
            player.audiobook.guid == audiobook.guid && player.invalidated.not()
        } ?: false
    }

    /**
     * Reuses the current player only for the same guid while it is still valid, and in that case
     * position is ignored. Example: a player for book A exists, so a call with A returns it, while
     * a call with B invalidates A's player and returns a new player for B.
     */
    fun audiobookPlayer(audiobook: Audiobook, position: Position? = null): AudiobookPlayer {
        if (audiobookPlayer != null) {
            if (audiobookPlayer?.audiobook?.guid == audiobook.guid && audiobookPlayer?.invalidated == false) {
                Log.debug { "Book hasn't changed, returning existing player" }
                // the player for the given book already exists
                return audiobookPlayer!!
            }
            Log.debug { "Book has changed, invalidating existing player" }
            // book has changed or the player was invalidated, invalidate the current player
            audiobookPlayer?.invalidate()
            audiobookPlayer = null
        }

        // create a new player
        Log.debug { "Creating player for book: ${audiobook.guid}" }
        val player = AudiobookPlayer(this, context, audiobook, position)
        // Every new player is wired to the shared forwarder, so library-level PlayerEventListeners
        // hear its state changes.
        player.addListener(AudiobookPlayerListener(player, playerEventListenerForwarder))
        audiobookPlayer = player
        return player
    }

    /**
     * Does nothing when no player exists.
     */
    fun closeAudiobookIfOpen() {
        audiobookPlayer?.invalidate()
        audiobookPlayer = null
    }

    /**
     * The value, including null, is handed straight to the multi-listener.
     */
    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        playerAnalyticsEventListeners.analyticsExtraAttributes = extraAttributes
    }

    /**
     * The work is passed to Helpers along with the deletion temp directory and the file-system
     * executor.
     */
    private fun deleteAudiobookDirectoryInBackground(bookDir: File) {
        Helpers.deleteDirectoryInBackground(bookDir, deletionTempDirectory, fileSystemExecutor)
    }

    fun addPlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.addListener(playerAnalyticsEventListener)
    }

    fun removePlayerAnalyticsEventListener(playerAnalyticsEventListener: PlayerAnalyticsEventListener) {
        playerAnalyticsEventListeners.removeListener(playerAnalyticsEventListener)
    }

    fun addPlayerEventListener(playerEventListener: PlayerEventListener) {
        // The set holds each listener once, so adding the same one twice keeps a single entry.
        playerEventListeners += playerEventListener
    }

    fun removePlayerEventListener(playerEventListener: PlayerEventListener) {
        playerEventListeners -= playerEventListener
    }

    /**
     * Each book's directory is named by its guid's string form, directly under the books
     * directory.
     */
    private fun pathForGuid(guid: Guid): File {
        return File(audiobooksDirectory, guid.toString())
    }

    /**
     * Iterates over a copy, so a listener can register more listeners during its callback without
     * a ConcurrentModificationException.
     */
    private fun postOnLoadedAudiobooksFromDisk() {
        val listeners = listeners.toList()
        for (listener in listeners) {
            listener.invoke()
        }
    }

    /**
     * Starts as null and is never assigned within this class.
     */
    var syncedAudioPositionController: SyncedAudioPositionController? = null
}
