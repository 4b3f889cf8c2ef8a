/*
 * Refreshes the book-details progress overlay when a position update arrives for a book. Given the
 * book's guid, an optional position marker and an optional global position, it reads the
 * read-books store asynchronously to learn whether the book is completed. It then hands everything
 * to the fragment's progress overlay, together with whether the book is an album.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibraryui.R
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Guid

internal class BookPositionUpdateListener(
    private val fragment: BookDetailsFragment
) : Function3<@ParameterName(name = "guid") Guid, @ParameterName(name = "positionMarker") PositionMarker?, @ParameterName(name = "globalPosition") Position?, Unit> {
    override fun invoke(guid: Guid, positionMarker: PositionMarker?, globalPosition: Position?) {
        // Without a view there are no overlay widgets to update, so the update is dropped.
        val rootView = fragment.getView() ?: return
        fragment.readBooksListStore.get {
            // A missing store value counts as not completed.
            val isCompleted = it.value?.isCompleted(guid) ?: false
            fragment.progressOverlay?.update(
                rootView.findViewById(R.id.booklibraryui_progress_overlay),
                rootView.findViewById(R.id.booklibraryui_progress_overlay_text),
                positionMarker, globalPosition, isCompleted, fragment.book?.kind == MediaKind.ALBUM
            )
        }
    }
}
