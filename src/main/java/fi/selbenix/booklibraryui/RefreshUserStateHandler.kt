/*
 * Refreshes per-user data for the given library: the remote reading list on every call, and the
 * read books list and ratings only when their Optional holds a value.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional
import nl.komponents.kovenant.ui.successUi

internal class RefreshUserStateHandler(private val library: BookLibrary) : (Array<out Any?>) -> Unit {

    // args holds the ratings provider and the read books list store, in that order
    override fun invoke(args: Array<out Any?>) {
        // These are unchecked casts, so args needs at least two elements of these types or this
        // call throws.
        val optionalRatings = args[0] as Optional<RatingsProvider>
        val optionalReadBooks = args[1] as Optional<ReadBooksListStore>
        BookLibraryController.readingListController.refreshRemoteReadingList()
        optionalReadBooks.value?.refresh()
        // Listeners are notified only after the ratings refresh succeeds, on the UI thread through
        // successUi; if ratings are absent or the refresh fails, no notification is sent.
        optionalRatings.value?.refresh()?.also { promise ->
            promise.successUi {
                BookLibraryHolder.notifyListenersOnLibraryUpdated(library)
            }
        }
    }
}
