/*
 * Builds and shows one AlertDialog of actions for a single library entry: a download or delete row
 * for each format the remote book has, plus a mark-as-read row when the completion state is known.
 * show inflates the rows once and tags them with fixed view ids 1 to 4. update then rewrites each
 * present row's text, icon and click action from the entry's current states, and it can be called
 * again while the dialog is open. Clicks are forwarded to the Listener, and cancelling the dialog
 * clears both the dialog and the listener.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Log

internal class BookActionsMenuController(listener: Listener) {
    enum class Action {
        DOWNLOAD,
        DELETE,
        MARK_AS_READ,
        MARK_AS_UNREAD
    }

    interface Listener {
        fun onDidClickItem(type: BookType, action: Action)
        fun onDidClickMarkAsRead(action: Action)
        fun onDidCloseDialog()
    }

    /**
     * This is set to null once the dialog is cancelled. Any later dialog from the same controller
     * then forwards its clicks to no one.
     */
    private var listener: Listener? = listener
    /**
     * This is non-null while a dialog is shown. Only the cancel listener clears it, so until then
     * show refuses to open a second dialog.
     */
    private var dialog: AlertDialog? = null
    /**
     * This holds the rows that update finds by their fixed ids. Before the first show it is null
     * and update does nothing; closing the dialog does not clear it.
     */
    private var contentView: LinearLayout? = null

    fun show(activity: Activity, libraryEntry: BookLibraryEntry, isCompleted: Boolean?) {
        if (dialog != null) {
            Log.debug { "Already showing dialog" }
            return
        }

        contentView = activity.layoutInflater
            .inflate(R.layout.booklibraryui_book_actions_menu, null) as LinearLayout

        contentView?.let { contentView ->
            if (libraryEntry.remoteBook.hasAudio) {
                activity.layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null).let {
                    it.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                        .setImageResource(R.drawable.booklibraryui_book_actions_download_audiobook)
                    // The fixed ids 1, 2, 3 and 4 are how update finds the audiobook, EPUB,
                    // edition and mark-as-read rows. The order of these blocks sets the rows'
                    // order in the menu.
                    it.id = 1
                    contentView.addView(it)
                }
            }

            if (libraryEntry.remoteBook.hasEpub) {
                activity.layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null).let {
                    it.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                        .setImageResource(R.drawable.booklibraryui_book_actions_download_epub)
                    it.id = 2
                    contentView.addView(it)
                }
            }

            // The edition row starts with the EPUB download icon; update later sets the icon that
            // matches its state.
            if (libraryEntry.remoteBook.hasEdition) {
                activity.layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null).let {
                    it.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                        .setImageResource(R.drawable.booklibraryui_book_actions_download_epub)
                    it.id = 3
                    contentView.addView(it)
                }
            }

            // A null completion state leaves out the mark-as-read row, while true or false both
            // add it.
            if (isCompleted != null) {
                activity.layoutInflater.inflate(R.layout.booklibraryui_book_actions_menu_item, null).let {
                    it.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                        .setImageResource(R.drawable.booklibraryui_book_actions_mark_as_read)
                    it.id = 4
                    contentView.addView(it)
                }
            }

            // The inflated rows get their titles and click actions only here. Without this call
            // they would show an icon and no text, and clicking them would do nothing.
            update(libraryEntry, isCompleted)

            dialog = AlertDialog.Builder(activity)
                .setView(contentView)
                .setOnCancelListener {
                    onDidCloseDialog()
                }
                .create()
            dialog?.show()
        }
    }

    fun update(libraryEntry: BookLibraryEntry, isCompleted: Boolean?) {
        // Rows absent from the menu make findViewById return null and are skipped. Calling update
        // with an entry whose formats differ from those seen in show changes only the rows that
        // exist.
        contentView?.let { contentView ->
            contentView.findViewById<View>(1)?.let { listItem ->
                updateBookItem(
                    listItem,
                    libraryEntry.audiobookState,
                    BookType.AUDIOBOOK,
                    R.string.booklibraryui_book_actions_delete_audiobook,
                    R.string.booklibraryui_book_actions_delete_audiobook_partial,
                    R.drawable.booklibraryui_book_actions_download_audiobook,
                    R.string.booklibraryui_book_actions_download_audiobook,
                )
            }
            contentView.findViewById<View>(2)?.let { listItem ->
                updateBookItem(
                    listItem,
                    libraryEntry.epubState,
                    BookType.EPUB,
                    R.string.booklibraryui_book_actions_delete_epub,
                    R.string.booklibraryui_book_actions_delete_epub_partial,
                    R.drawable.booklibraryui_book_actions_download_epub,
                    R.string.booklibraryui_book_actions_download_epub,
                )
            }
            contentView.findViewById<View>(3)?.let { listItem ->
                updateBookItem(
                    listItem,
                    libraryEntry.editionState,
                    BookType.EDITION,
                    R.string.booklibraryui_book_actions_delete_edition,
                    R.string.booklibraryui_book_actions_delete_edition_partial,
                    R.drawable.booklibraryui_book_actions_download_epub,
                    R.string.booklibraryui_book_actions_download_edition,
                )
            }
            contentView.findViewById<View>(4)?.let { listItem ->
                val resources = contentView.resources
                val title: String
                val action: Action
                val iconId: Int

                // A null isCompleted takes the mark-as-read branch here, but show adds no row in
                // that case. For example, true gives the mark-as-unread text and icon with
                // MARK_AS_UNREAD.
                if (isCompleted == true) {
                    title = resources.getString(R.string.booklibraryui_book_actions_mark_as_unread)
                    action = Action.MARK_AS_UNREAD
                    iconId = R.drawable.booklibraryui_book_actions_mark_as_unread
                } else {
                    title = resources.getString(R.string.booklibraryui_book_actions_mark_as_read)
                    action = Action.MARK_AS_READ
                    iconId = R.drawable.booklibraryui_book_actions_mark_as_read
                }

                listItem.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title).text = title
                listItem.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon).setImageResource(iconId)
                // Each update replaces this listener, so the captured action always matches the
                // latest completion state.
                listItem.setOnClickListener {
                    onDidClickMarkAsRead(action)
                }
            }
        }
    }

    private fun updateBookItem(
        view: View,
        state: BookLibraryEntry.State,
        type: BookType,
        deleteStringId: Int,
        deletePartialStringId: Int,
        downloadIconId: Int,
        downloadStringId: Int,
    ) {
        // DOWNLOADED and the in-progress states both offer DELETE with the delete icon, and they
        // differ only in the title string. UNDOWNLOADED and NOT_CREATED offer DOWNLOAD with the
        // format's own icon and text.
        when (state) {
            BookLibraryEntry.State.DOWNLOADED -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon).setImageResource(
                    R.drawable.booklibraryui_book_actions_download_delete
                )
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)
                    .setText(deleteStringId)
                view.setOnClickListener {
                    onDidClickItem(type, Action.DELETE)
                }
            }
            BookLibraryEntry.State.PARTIALLY_DOWNLOADED,
            BookLibraryEntry.State.DOWNLOADING,
            -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon).setImageResource(
                    R.drawable.booklibraryui_book_actions_download_delete
                )
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)
                    .setText(deletePartialStringId)
                view.setOnClickListener {
                    onDidClickItem(type, Action.DELETE)
                }
            }
            BookLibraryEntry.State.UNDOWNLOADED,
            BookLibraryEntry.State.NOT_CREATED,
            -> {
                view.findViewById<ImageView>(R.id.booklibraryui_book_actions_menu_item_icon)
                    .setImageResource(downloadIconId)
                view.findViewById<TextView>(R.id.booklibraryui_book_actions_menu_item_title)
                    .setText(downloadStringId)
                view.setOnClickListener {
                    onDidClickItem(type, Action.DOWNLOAD)
                }
            }
        }
    }

    /**
     * Clearing dialog first lets show run again. The listener is then notified once and dropped,
     * so later clicks are not forwarded.
     */
    private fun onDidCloseDialog() {
        dialog = null
        listener?.onDidCloseDialog()
        listener = null
    }

    private fun onDidClickItem(type: BookType, action: Action) {
        listener?.onDidClickItem(type, action)
    }

    /**
     * Unlike onDidClickItem this is internal, so code elsewhere in the module can trigger the same
     * callback as the row click.
     */
    internal fun onDidClickMarkAsRead(action: Action) {
        listener?.onDidClickMarkAsRead(action)
    }
}
