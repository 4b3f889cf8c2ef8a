/*
 * Shows the book library as a filterable list with empty-state placeholders and, when a resource
 * flag allows it, a delete mode for removing books from the reading list. A library reaches the
 * fragment through onBookLibraryUpdated and is stored for later refreshes. It is run through the
 * filter controller, whose per-filter results go to BookListFragmentHelper and decide whether the
 * list or the placeholder is visible. The helper owns the list view, the filter picker and
 * selection state, and it calls back through the DeleteDelegate methods, which update the top-bar
 * button text and the edit-mode button container.
 */
package fi.selbenix.booklibraryui.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.UUID

internal class LibraryFragment
    : ActionBarUpdatingFragment(),
    BookListFragmentHelper.DeleteDelegate {
    override val actionBarId: Int?
        get() = R.id.booklibraryui_navigation_library

    override var actionBarTitle: String? = null

    // Both controllers are reached only through get with a callback, so the code inside those
    // blocks runs when the provider supplies the instance.
    private val readingListController = Provider.readingListController
    private val filterController = Provider.libraryFilterController
    private var helper: BookListFragmentHelper? = null
    // On first creation this gets a fresh random UUID; after recreation it is restored from the
    // "filteruuid" key, so setupView receives the same value again.
    private var filterUuid: UUID? = null
    private var library: BookLibrary? = null
    // Entries of Filter.ALL from the latest filter result; stays null until a result arrives, or
    // when the filters do not include ALL.
    private var books: List<BookLibraryEntry>? = null
    private var topBarDeleteButton: TextView? = null
    private var deleteButtonContainer: View? = null

    private val filters: List<Filter>
        get() {
            // Falls back to ALL, AUDIOBOOKS and DOWNLOADED when there is no UI configuration or
            // its libraryFilters is null.
            return BookLibraryController.getUiConfiguration()?.libraryFilters ?: listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.DOWNLOADED)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context the method returns before helper is built; every later helper use is
        // null-safe, so the list is simply never set up.
        val context = getContext() ?: return
        val deleteModeEnabled = resources.getBoolean(R.bool.booklibraryui_library_edit_mode_enabled)
        helper = BookListFragmentHelper(
            context = context,
            listType = BookCoverOverlayProvider.Type.LIBRARY_LIST_ITEM,
            deleteDelegate = if (deleteModeEnabled) this else null,
            selectionDidChangeListener = { checkIfListIsEmpty() }
        )

        if (savedInstanceState != null && savedInstanceState.containsKey("filteruuid")) {
            filterUuid = savedInstanceState.getSerializable("filteruuid") as? UUID?
        } else {
            filterUuid = UUID.randomUUID()
        }

        // A library already held is processed now, before any view exists; checkIfListIsEmpty
        // returns early at its view check until onCreateView has run.
        BookLibraryHolder.bookLibrary?.let { library ->
            onBookLibraryUpdated(library)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_library, container, false)

        val bookTypeRadioGroup = view.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)
        val bookFilterPickerContainer = view.findViewById<View>(R.id.booklibraryui_media_filter_picker_item)
        configureEditModeContainer(view)

        helper?.let { helper ->
            val bookListView = view.findViewById<RecyclerView>(R.id.bookListView)
            // The stored filterUuid is handed over so the picker setup uses the same identifier
            // across recreation.
            helper.setupView(bookListView, bookTypeRadioGroup, filters, bookFilterPickerContainer, filterUuid)
        }

        // Runs after setupView so the filter is applied to a list that already has its views.
        helper?.setFilter()

        view.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton).setOnClickListener {
            readingListController.get {
                it.onEmptyListPlaceholderButtonClicked()
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        topBarDeleteButton = view.findViewById(R.id.booklibraryui_action_bar_delete_mode_button)
        // Only flips the helper's delete-mode flag; the button text and container visibility are
        // changed in the delegate callbacks.
        topBarDeleteButton?.setOnClickListener {
            helper?.let {
                it.inDeleteMode = !it.inDeleteMode
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the filters to the last stored library each time the fragment resumes, so the
        // list and empty state are recomputed.
        library?.let { library ->
            updateBookList(library)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is written when filterUuid is null, so a later onCreate then generates a new
        // random one.
        filterUuid?.let {
            outState.putSerializable("filteruuid", it)
        }

        super.onSaveInstanceState(outState)
    }

    // Clears the view references so they are not held after the view is gone; helper.onDestroy is
    // called here and again in onDestroy.
    override fun onDestroyView() {
        helper?.onDestroy()
        deleteButtonContainer = null
        topBarDeleteButton = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        helper?.onDestroy()
        super.onDestroy()
    }

    private fun configureEditModeContainer(view: View) {
        deleteButtonContainer = view.findViewById<ConstraintLayout>(R.id.booklibraryui_edit_mode_button_container)
        deleteButtonContainer?.let {
            it.findViewById<Button>(R.id.booklibraryui_edit_mode_select_all_button)?.setOnClickListener {
                helper?.didPressSelectAllButton()
            }
        }

        deleteButtonContainer?.let {
            it.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.setOnClickListener {
                onDidPressDeleteButton()
            }
        }
    }

    internal fun checkIfListIsEmpty() {
        val view = view ?: return

        val currentFilter = helper?.currentFilter

        // For example, if ALL is empty but the DOWNLOADED filter is selected and its list has 2
        // entries, hasDownloaded is true and the list is still shown; a non-empty ALL list shows
        // it whatever filter is selected.
        val hasBooks = !books.isNullOrEmpty()
        val hasDownloaded = currentFilter == Filter.DOWNLOADED && !helper?.listForFilter(Filter.DOWNLOADED).isNullOrEmpty()
        val showBooks = hasBooks || hasDownloaded
        if (showBooks) {
            view.findViewById<RecyclerView>(R.id.bookListView).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer).visibility = View.INVISIBLE
        } else {
            view.findViewById<RecyclerView>(R.id.bookListView).visibility = View.INVISIBLE
            // When the controller returns no placeholder content, the empty container stays
            // invisible, leaving a blank area; the button appears only when the content has a
            // title.
            readingListController.get {
                val content = it.emptyListPlaceholder()
                if (content != null) {
                    view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer)?.visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.booklibraryuiLibraryEmptyDescription).text = content.description

                    val buttonTitle = content.buttonTitle
                    if (buttonTitle != null) {
                        view.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton).apply {
                            visibility = View.VISIBLE
                            text = buttonTitle
                        }
                    } else {
                        view.findViewById<Button>(R.id.booklibraryuiLibraryEmptyButton).visibility = View.INVISIBLE
                    }
                } else {
                    view.findViewById<LinearLayout>(R.id.booklibraryuiLibraryEmptyContainer).visibility = View.INVISIBLE
                }
            }
        }
    }

    private fun updateEditModeButtons(selectedItemCount: Int) {
        // With 3 selected this shows the plural form for 3; at 0 the same text uses the zero-count
        // form and the button is disabled below.
        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.text =
            resources.getQuantityString(
                R.plurals.booklibraryui_delete_books,
                selectedItemCount,
                selectedItemCount
            )

        deleteButtonContainer?.findViewById<Button>(R.id.booklibraryui_edit_mode_delete_button)?.isEnabled = selectedItemCount > 0
    }

    private fun onDidPressDeleteButton() {
        // The dialog needs the activity, so nothing is shown when the fragment is detached.
        val activity = activity ?: return

        helper?.let {
            val itemCount = it.selectedItemCount
            val alert = AlertDialog.Builder(activity)
            alert.setTitle(activity.getString(R.string.booklibraryui_delete_books_alert_title))
            // The count is read once, when the dialog is built, so the message reflects the
            // selection at the moment the button was pressed.
            alert.setMessage(activity.resources.getQuantityString(R.plurals.booklibraryui_delete_books_alert_message, itemCount, itemCount))
            alert.setPositiveButton(activity.getString(R.string.booklibraryui_delete_books_alert_delete)) { _: DialogInterface, _: Int ->
                helper?.didPressDeleteButton()
            }
            alert.setNegativeButton(activity.getString(R.string.booklibraryui_delete_books_alert_cancel)) { _: DialogInterface, _: Int ->
            }
            alert.create().show()
        }
    }

    private fun updateBookList(bookLibrary: BookLibrary) {
        filterController.get {
            // Each emission replaces the helper's lists and recomputes books from the ALL pair,
            // then refreshes the empty state with the new data.
            it.apply(filters, bookLibrary).subscribe { entries: List<Pair<Filter, List<BookLibraryEntry>>> ->
                helper?.onBookListShouldUpdate(entries)
                books = entries.find { it.first == Filter.ALL }?.second
                checkIfListIsEmpty()
            }
        }
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Kept so onResume can refresh from the same library without waiting for another update.
        library = bookLibrary
        updateBookList(bookLibrary)
    }

    override fun onDidEnterDeleteMode() {
        Log.debug { "" }

        topBarDeleteButton?.text = getString(R.string.booklibraryui_done)
        // Refreshes the delete button's label and enabled state with the current count as soon as
        // delete mode starts.
        updateEditModeButtons(helper?.selectedItemCount ?: 0)
        deleteButtonContainer?.visibility = View.VISIBLE
    }

    override fun onDidExitDeleteMode() {
        Log.debug { "" }
        topBarDeleteButton?.text = getString(R.string.booklibraryui_edit)
        // GONE, unlike INVISIBLE, also removes the container from layout.
        deleteButtonContainer?.visibility = View.GONE
    }

    override fun onDidUpdateSelection(selectedItemCount: Int) {
        Log.debug { "selected item count: " + selectedItemCount }
        updateEditModeButtons(selectedItemCount)
    }

    override fun onDeleteItems(guids: List<Guid>) {
        Log.debug { "Count of items to delete: " + guids.size }

        // Removes the books from the reading list, then leaves delete mode.
        readingListController.get { it.removeFromReadingList(guids) }
        helper?.inDeleteMode = false
    }
}
