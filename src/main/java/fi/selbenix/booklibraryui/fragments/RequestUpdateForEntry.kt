/*
 * A callback object that asks BookPositions for a fresh position update for one entry's guid.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.controllers.BookPositions

internal class RequestUpdateForEntry(private val libraryEntry: BookLibraryEntry) : (BookPositions)->Unit {
    override fun invoke(bookPositions: BookPositions) {
        bookPositions.requestUpdate(libraryEntry.guid)
    }
}
