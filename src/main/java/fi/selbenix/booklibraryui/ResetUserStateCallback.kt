/*
 * Clears the reading list, ratings and read-books list, then notifies the library listeners. It
 * expects an array whose first two slots hold an optional ratings provider and an optional
 * read-books store; an empty optional is skipped.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional

class ResetUserStateCallback(private val library: BookLibrary) : (Array<Any?>) -> Unit {
    override fun invoke(it: Array<Any?>) {
        // Only the Optional type is checked at runtime, not its element type.
        @Suppress("UNCHECKED_CAST")
        val ratingsProvider = it[0] as Optional<RatingsProvider>
        @Suppress("UNCHECKED_CAST")
        val readBooksListStore = it[1] as Optional<ReadBooksListStore>
        BookLibraryController.readingListController.clear()
        ratingsProvider.value?.clearUserRatings()
        readBooksListStore.value?.clear()
        BookLibraryHolder.notifyListenersOnLibraryUpdated(library)
    }
}
