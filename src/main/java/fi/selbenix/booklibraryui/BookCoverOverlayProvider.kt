package fi.selbenix.booklibraryui

import fi.selbenix.common.Guid

interface BookCoverOverlayProvider {
    /**
     * Tells the provider where the cover is shown, so the overlay can differ per screen.
     */
    enum class Type {
        FEATURED_BOOK,
        FEATURED_PODCAST,
        FEATURED_BOOK_LIST_ITEM,
        LIBRARY_LIST_ITEM,
        CATEGORY_LIST_ITEM,
        SEARCH_LIST_ITEM,
        PODCAST_LIST_ITEM,
        BOOK_DETAILS,
    }

    /**
     * Title and description fill the two text views of the cover overlay.
     */
    data class Description(
        val title: String,
        val description: String,
    )

    /**
     * Called by the library to ask for a custom title and description for the overlay on the cover of the book
     * with [guid].
     * Returning null hides the overlay.
     */
    fun overlayForBookCover(guid: Guid, type: Type): Description?
}
