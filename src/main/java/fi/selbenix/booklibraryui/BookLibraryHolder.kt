/*
 * Keeps the one configured library and passes its update and deletion events on to any number of
 * registered listeners. The library built in configure gets a private listener, and that listener
 * forwards each event to the notify methods, which call every registered listener. Listeners may
 * register before or after configure, since the set belongs to the holder.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibrary.library.EditionsBooksContext

object BookLibraryHolder {

    var bookLibrary: BookLibrary? = null
        private set

    /**
     * Set semantics mean adding the same listener twice keeps one entry, so it is notified once
     * per event.
     */
    private val listeners = mutableSetOf<BookLibrary.LibraryListener>()

    /**
     * Each call replaces the held library with a new one wired to the forwarding listener.
     */
    fun configure(context: Context, adManager: AdManager, editionsBooksContext: EditionsBooksContext?): BookLibrary {
        val library = BookLibrary(context, adManager, editionsBooksContext, libraryListener)
        this.bookLibrary = library
        return library
    }

    fun addLibraryListener(listener: BookLibrary.LibraryListener) {
        listeners.add(listener)
    }

    fun removeLibraryListener(listener: BookLibrary.LibraryListener) {
        listeners.remove(listener)
    }

    /**
     * Copying first lets a listener add or remove listeners during its callback without a
     * ConcurrentModificationException.
     */
    fun notifyListenersOnLibraryUpdated(bookLibrary: BookLibrary) {
        // Iterate over a snapshot of the listeners
        listeners.toSet().forEach { listener: BookLibrary.LibraryListener ->
            listener.onLibraryUpdated(bookLibrary)
        }
    }

    fun notifyListenersOnEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
        listeners.toSet().forEach { listener: BookLibrary.LibraryListener ->
            listener.onEntriesDeleted(deletedEntries)
        }
    }

    /**
     * This is initialized when the object is built, before configure can run, so configure never
     * passes it as null.
     */
    private val libraryListener = object : BookLibrary.LibraryListener {

        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            notifyListenersOnLibraryUpdated(bookLibrary)
        }

        override fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
            notifyListenersOnEntriesDeleted(deletedEntries)
        }
    }
}
