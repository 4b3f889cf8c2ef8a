/*
 * Shows or hides a cover's overlay by asking the registered overlay provider for a title and
 * description for the book's guid and the given display type.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booklibrary.library.BookLibraryEntry

internal object BookCoverOverlayHandler {
    fun updateCoverOverlay(libraryEntry: BookLibraryEntry, view: View, type: BookCoverOverlayProvider.Type) {
        // With no provider set, nothing is changed, so the container keeps whatever visibility it
        // already had.
        Provider.coverOverlayProvider?.let { overlayProvider ->
            val overlayDescription = overlayProvider.overlayForBookCover(libraryEntry.guid, type)
            if (overlayDescription != null) {
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayTitle).text = overlayDescription.title
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).findViewById<TextView>(R.id.booklibraryuiBookListItemCoverOverlayDescription).text = overlayDescription.description
            } else {
                // A null description collapses the container with GONE, so it takes no layout
                // space.
                view.findViewById<LinearLayout>(R.id.booklibraryuiBookListItemCoverOverlayContainer).visibility = View.GONE
            }
        }
    }
}
