/*
 * A callback object that takes the optional read-books store, looks up whether the given entry is
 * completed and passes that state to the actions menu controller. When no store is present, the
 * controller receives null.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.common.Optional

internal class ReadBooksListCompletionUpdate(private val controller: BookActionsMenuController,
                                             private val fragment: BookDetailsFragment,
                                             private val libraryEntry: BookLibraryEntry): (Optional<ReadBooksListStore>)->Unit {
    override fun invoke(readBooksListStore: Optional<ReadBooksListStore>) {
        val isCompleted = readBooksListStore.value?.isCompleted(libraryEntry.guid)
        controller.update(libraryEntry, isCompleted)
    }
}
