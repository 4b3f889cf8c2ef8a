package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider

/*
    Removes the cached metadata of entries deleted from the book library.
 */
internal class RemoveDeletedEntries(
    private val deletedEntries: List<BookLibraryEntry>
) : (BookMetadataProvider) -> Unit {

    /**
     * Drops cached metadata only for the entries given at construction; other cached entries stay.
     */
    override fun invoke(metadataProvider: BookMetadataProvider) {
        metadataProvider.removeCachedEntries(deletedEntries)
    }
}
