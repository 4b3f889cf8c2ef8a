/*
 * Runs once the content feed's initial load is done. If a feed is held, it refreshes the reading
 * list and then reports READY; otherwise it reports FAILED.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder

internal object ContentFeedLoadHandler : (Unit) -> Unit {

    override fun invoke(unused: Unit) {
        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            BookLibraryController.refreshReadingList()
            BookLibraryController.checkContentFeedState(ContentFeedState.State.READY)
        } else {
            BookLibraryController.checkContentFeedState(ContentFeedState.State.FAILED)
        }
    }
}
