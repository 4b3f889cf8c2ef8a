/*
 * Holds the most recently parsed library content feed as a process-wide singleton. configure must
 * run before anything else, because it sets the lateinit file and executors and then starts the
 * first load. Each load parses on the background executor and publishes on the main executor.
 * initialLoadCompleted fires once, after the first load finishes, even if parsing failed, and
 * listeners get the current feed after every load.
 */
package fi.selbenix.booklibrary.feed

import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

object LibraryContentFeedHolder {
    private lateinit var contentFeedFile: File

    private var _libraryContentFeed: LibraryContentFeed? = null

    val hasLibraryContentFeed: Boolean
        get() = _libraryContentFeed != null

    private lateinit var mainExecutor: Executor
    private lateinit var backgroundExecutor: Executor

    private val listeners = mutableSetOf<(LibraryContentFeed?) -> Unit>()

    private val initialLoadCompletedSubject = SingleSubject.create<Unit>()
    val initialLoadCompleted: Single<Unit> = initialLoadCompletedSubject

    /**
     * Throws IllegalStateException until a load has produced a feed, so check
     * hasLibraryContentFeed or wait for a successful load.
     */
    internal val libraryContentFeed: LibraryContentFeed
        get() = checkNotNull(_libraryContentFeed) { "app content feed not set" }

    fun configure(libraryContentFeedFile: File, mainExecutor: Executor, backgroundExecutor: Executor) {
        contentFeedFile = libraryContentFeedFile
        this.mainExecutor = mainExecutor
        this.backgroundExecutor = backgroundExecutor
        updateLibraryContentFeedAndNotify(libraryContentFeedFile)
    }

    fun libraryContentFeedUpdated() {
        updateLibraryContentFeedAndNotify(contentFeedFile)
    }

    // Parses the feed on the background executor, then publishes it and notifies listeners on the main executor.
    private fun updateLibraryContentFeedAndNotify(libraryContentFeedFile: File) {
        backgroundExecutor.execute {
            val feed = if (libraryContentFeedFile.exists()) {
                LibraryContentFeed.parse(libraryContentFeedFile)
            } else {
                null
            }
            mainExecutor.execute {
                // A missing file or failed parse keeps the previous feed, so listeners may receive
                // stale data rather than null.
                feed?.let { _libraryContentFeed = feed }
                if (!initialLoadCompletedSubject.hasValue()) {
                    initialLoadCompletedSubject.onSuccess(Unit)
                }
                updateListeners()
            }
        }
    }

    private fun updateListeners() {
        // Iterating a copy lets a listener add or remove listeners without a
        // ConcurrentModificationException.
        val listenersCopy = listeners.toSet()
        for (listener in listenersCopy) {
            listener(_libraryContentFeed)
        }
    }

    fun addListener(listener: (LibraryContentFeed?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (LibraryContentFeed?) -> Unit) {
        listeners.remove(listener)
    }

}
