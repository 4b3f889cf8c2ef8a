/*
 * Shows the read and listen buttons of a list item according to which media the book offers and
 * whether they are downloaded. For each medium at most one of the disk and cloud variants is
 * visible, and both are hidden when the medium is absent.
 */
package fi.selbenix.booklibraryui

import android.view.View

import fi.selbenix.booklibrary.library.BookLibraryEntry

/**
 * Every call sets all four buttons explicitly, so a recycled view never keeps a stale state.
 */
fun setBookListItemButtonStates(libraryEntry: BookLibraryEntry, view: View) {
    if (libraryEntry.remoteBook.hasEpub || libraryEntry.remoteBook.hasEdition) {
        // A download of either the epub or the edition is enough to show the disk variant.
        if (BookLibraryEntry.isOnDisk(libraryEntry.epubState) || BookLibraryEntry.isOnDisk(libraryEntry.editionState)) {
            view.findViewById<View>(R.id.bookListReadDiskButton).visibility = View.VISIBLE
            view.findViewById<View>(R.id.bookListReadButton).visibility = View.GONE
        }
        else {
            view.findViewById<View>(R.id.bookListReadDiskButton).visibility = View.GONE
            view.findViewById<View>(R.id.bookListReadButton).visibility = View.VISIBLE
        }
    }
    else {
        view.findViewById<View>(R.id.bookListReadDiskButton).visibility = View.GONE
        view.findViewById<View>(R.id.bookListReadButton).visibility = View.GONE
    }

    if (libraryEntry.remoteBook.hasAudio) {
        if (BookLibraryEntry.isOnDisk(libraryEntry.audiobookState)) {
            view.findViewById<View>(R.id.bookListListenDiskButton).visibility = View.VISIBLE
            view.findViewById<View>(R.id.bookListListenButton).visibility = View.GONE
        }
        else {
            view.findViewById<View>(R.id.bookListListenDiskButton).visibility = View.GONE
            view.findViewById<View>(R.id.bookListListenButton).visibility = View.VISIBLE
        }
    }
    else {
        view.findViewById<View>(R.id.bookListListenDiskButton).visibility = View.GONE
        view.findViewById<View>(R.id.bookListListenButton).visibility = View.GONE
    }
}
