/*
 * Drives a toggle button on a book's detail screen that shows and changes whether the book is on
 * the reading list. The button reads as selected when the book's guid is on the list or any of its
 * content is fully downloaded. A click checks the login requirement first, then either adds the
 * book or asks for confirmation before removing or deleting it. The ReadingListController comes
 * through ProviderSingleWrapper, so both reading and toggling run inside its callback. Clicks
 * never call update, so the label changes only when update runs again.
 */
package fi.selbenix.booklibraryui.readinglist

import android.content.res.Resources
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

class ReadingListViewController(private val secondaryReadingListContainer: ViewGroup, private val libraryEntry: BookLibraryEntry, private val tokenProvider: TokenProvider) {
    private val readingListController: ProviderSingleWrapper<ReadingListController> = Provider.readingListController
    private val secondaryText: TextView = secondaryReadingListContainer.findViewById(R.id.booklibraryuiDetailSecondaryReadingListButtonLabel)
    private val resources: Resources = secondaryText.context.resources
    /**
     * This flag is read once at construction, while the token is checked on each click.
     */
    private val readingListRequiresLogin: Boolean = resources.getBoolean(R.bool.booklibraryui_reading_list_requires_login)

    init {
        secondaryReadingListContainer.setOnClickListener {
            if (readingListRequiresLogin && !tokenProvider.hasToken) {
                Toast.makeText(secondaryReadingListContainer.context, R.string.booklibraryui_detail_reading_list_not_logged_in, Toast.LENGTH_SHORT).show()
            } else {
                toggleReadingListMembership()
            }
        }
        // This sets the starting label and selected state as soon as the view controller is built.
        update()
    }

    fun update() {
        readingListController.get { readingListController ->
            val readingListContainsGuid = readingListController.readingListContainsGuid(libraryEntry.guid)
            val anythingFullyDownloaded = libraryEntry.isAnythingFullyDownloaded()
            // A book that is downloaded but not on the list still shows as selected, so the click
            // then offers deletion instead of adding.
            if (readingListContainsGuid || anythingFullyDownloaded) {
                secondaryReadingListContainer.isSelected = true
                secondaryText.text = resources.getString(R.string.booklibraryui_detail_secondary_reading_list_selected)
            } else {
                secondaryReadingListContainer.isSelected = false
                secondaryText.text = resources.getString(R.string.booklibraryui_detail_secondary_reading_list_unselected)
            }
        }
    }

    private fun toggleReadingListMembership() {
        val context = secondaryReadingListContainer.context
        readingListController.get { readingListController ->
            val readingListContainsGuid = readingListController.readingListContainsGuid(libraryEntry.guid)
            val anythingFullyDownloaded = libraryEntry.isAnythingFullyDownloaded()
            // Both flags are captured when the click happens. The dialog acts on them even if the
            // state changes while it is open.
            if (readingListContainsGuid || anythingFullyDownloaded) {
                // Confirm before removing from the reading list or deleting the downloaded book
                AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.booklibraryui_delete_book_alert_message))
                    .setPositiveButton(context.getString(R.string.booklibraryui_delete_book_alert_delete)) { _, _ ->
                        if (readingListContainsGuid) {
                            // removeFromReadingList also deletes the book from the library once it
                            // leaves the list.
                            readingListController.removeFromReadingList(libraryEntry.guid)
                        } else {
                            // This branch runs only for a book that is not on the list but has
                            // downloaded content.
                            libraryEntry.delete()
                        }
                    }
                    .setNegativeButton(context.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _, _ -> }
                    .create().show()
            } else {
                readingListController.addToReadingList(libraryEntry.guid)
            }
        }
    }
}
