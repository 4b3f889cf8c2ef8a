/*
 * Drives a RecyclerView of library books together with a filter selector and a multi-select delete
 * mode. The owner passes precomputed pairs of filter and book list to onBookListShouldUpdate, and
 * the helper hands the list for the active filter to the adapter. The adapter calls back through
 * the BookListAdapter.DeleteDelegate overrides to ask whether items are selected and to toggle
 * them, and the selection is kept as a set of guids. Selection counts and mode changes are passed
 * on to the optional DeleteDelegate, and onDestroy drops all view references.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import java.util.UUID

class BookListFragmentHelper(
    private val context: Context,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val selectionDidChangeListener: (() -> Unit)? = null
) : FilterSelector.SelectionListener, BookListAdapter.DeleteDelegate {

    companion object {
        /**
         * Order matters: bookListFilteredBooks pairs by index, and isUsingDefaultFilters compares
         * whole lists in order.
         */
        val bookListFilters: List<Filter> = listOf(Filter.ALL, Filter.AUDIOBOOKS)

        /**
         * A null list is treated as empty. For example, three books of which one has an audiobook
         * give ALL with 3 books and AUDIOBOOKS with 1.
         */
        fun bookListFilteredBooks(books: List<BookLibraryEntry>?): List<Pair<Filter, List<BookLibraryEntry>>> {
            val allBooks = books ?: emptyList()
            return listOf(
                Pair(bookListFilters[0], allBooks),
                Pair(bookListFilters[1], allBooks.filter { it.remoteBook.hasAudiobook }),
            )
        }
    }

    private var segmentedControl: View? = null

    private var bookLists: List<Pair<Filter, List<BookLibraryEntry>>>? = null
    private var bookTypeSelectorController: FilterSelector? = null

    /**
     * The early return keeps the delegate from being told about a mode it is already in. Leaving
     * the mode clears the selection and redraws the list so no item stays marked, while entering
     * it does not redraw.
     */
    var inDeleteMode = false
        set(value) {
            if (field == value) {
                return
            }
            field = value

            if (value) {
                deleteDelegate?.onDidEnterDeleteMode()
            } else {
                itemsToDelete.clear()
                deleteDelegate?.onDidExitDeleteMode()
                listViewAdapter?.notifyDataSetChanged()
            }
        }
    val selectedItemCount: Int
        get() = itemsToDelete.size
    /**
     * The set holds guids, so a selection survives a filter switch or a list refresh, and adding a
     * guid twice has no effect.
     */
    private val itemsToDelete = mutableSetOf<Guid>()
    private var listViewAdapter: BookListAdapter? = null
    val currentFilter: Filter?
        get() = bookTypeSelectorController?.currentSelection

    private var listViewManager: RecyclerView.LayoutManager? = null

    /**
     * The local listType shadows the property, so the width calculator gets VERTICAL while the
     * adapter gets this.listType. The helper passes itself as the adapter's delete delegate only
     * when a DeleteDelegate was given.
     */
    fun setupView(bookListView: RecyclerView, segmentedControl: RadioGroup, filters: List<Filter>, filterView: View? = null, filterUuid: UUID? = null) {
        this.segmentedControl = segmentedControl

        val listType = BookListAdapter.ListType.VERTICAL
        val widthCalculator = BookListItemWidthCalculator(bookListView, listType)
        listViewManager = DynamicColumnsGridLayoutManager(context).apply {
            maxColumnWidth = widthCalculator.itemWidthWithPadding
        }
        val adapter = BookListAdapter(
            LayoutInflater.from(context),
            widthCalculator,
            this.listType,
            if (deleteDelegate != null) this else null, selectionListener = { book -> onBookSelected(book) }
        )
        listViewAdapter = adapter

        // If lists arrived before setup, the first pair is shown; otherwise the adapter gets null.
        adapter.setBooks(bookLists?.get(0)?.second)
        bookListView.layoutManager = listViewManager
        bookListView.adapter = adapter
        // With no item animator, the full redraws after selection changes happen without
        // animation.
        bookListView.itemAnimator = null

        // More than three filters use a dialog selector. Exactly one filter leaves no controller,
        // so currentFilter is null. Any other count, such as two or three, uses the radio group.
        bookTypeSelectorController = if (filters.size > 3) {
            // check throws IllegalStateException when either value is missing, and it smart-casts
            // both to non-null below.
            check(filterView != null)
            check(filterUuid != null)

            // Don't show segmented control at all
            segmentedControl.visibility = View.GONE

            // Show listView selector dialog
            filterView.visibility = View.VISIBLE
            val controller = FilterListViewSelectorController(filterView, filterUuid)
            controller.updateView()

            filterView.setOnClickListener {
                controller.showSelectorView(filters)
            }
            controller
        } else if (filters.size == 1) {
            segmentedControl.visibility = View.GONE
            filterView?.visibility = View.GONE

            null
        } else {
            // Normal segmented controller
            segmentedControl.visibility = View.VISIBLE
            filterView?.visibility = View.GONE
            // bookTypeSelectorController is not assigned yet, so this.currentFilter still reads
            // the previous controller's selection, which is null on the first setup.
            FilterRadioGroupSelectorController(
                segmentedControl,
                this,
                filters,
                this.currentFilter
            )
        }
    }

    /**
     * This does nothing when there is no controller, as in the single-filter case.
     */
    fun setFilter() {
        val currentFilter = this.currentFilter
        if (currentFilter != null) {
            updateBookListViewForFilter(currentFilter, scrollToTop = false)
        }
    }

    fun onBookListShouldUpdate(bookLists: List<Pair<Filter, List<BookLibraryEntry>>>) {
        // At least two pairs are expected, because hideFilterSelectorIfNeeded reads books[0] as
        // the full list.
        RAssert.assert(bookLists.size >= 2)
        this.bookLists = bookLists
        // With no controller, the ALL list is shown.
        updateBookListViewForFilter(this.currentFilter ?: Filter.ALL, scrollToTop = false)
    }

    fun listForFilter(filter: Filter): List<BookLibraryEntry>? {
        // Returns the first pair with a matching filter, or null if there is none or no lists have
        // been received yet.
        return this.bookLists?.find { it.first == filter }?.second
    }

    private fun updateBookListViewForFilter(filter: Filter, scrollToTop: Boolean) {
        // While the selector is hidden, ALL is shown whatever filter was chosen.
        val filteredBooks = listForFilter(if (hideFilterSelectorIfNeeded()) Filter.ALL else filter)
        this.listViewAdapter?.setBooks(filteredBooks)
        if (scrollToTop) {
            this.listViewManager?.scrollToPosition(0)
        }
    }

    // Only show filter if it is needed. In Audiobook-only or EPUB-only libraries hide the selector
    private fun hideFilterSelectorIfNeeded(): Boolean {
        // This is true only with the default filters, a radio controller and a non-empty first
        // list whose books are all one format. For example, two books that each have an epub and
        // no audio make epubOnly true, so the selector is hidden.
        var filterWasHidden = false
        this.bookLists?.let { books ->
            if (!isUsingDefaultFilters()) {
                return@let
            }

            val allBooks = books[0].second
            if (allBooks.isEmpty()) {
                return@let
            }

            val epubOnly = allBooks.all { it.remoteBook.hasEpub && !it.remoteBook.hasAudio }
            val audioOnly = allBooks.all { it.remoteBook.hasAudio && !it.remoteBook.hasEpub }
            if (epubOnly || audioOnly) {
                this.segmentedControl?.visibility = View.GONE
                filterWasHidden = true
            } else {
                this.segmentedControl?.visibility = View.VISIBLE
            }
        }

        return filterWasHidden
    }

    private fun isUsingDefaultFilters(): Boolean {
        // List equality is element-wise, so only exactly [ALL, AUDIOBOOKS] counts as the default.
        val filters = this.bookLists?.map { it.first }
        // Currently we can only hide selector, if this is RadioGroupSelector
        return (filters == bookListFilters) && (bookTypeSelectorController is FilterRadioGroupSelectorController)
    }

    fun didPressSelectAllButton() {
        if (!inDeleteMode) {
            Log.warn { "Select all button pressed despite not being in edit mode." }
            return
        }

        Log.debug { "" }
        // Select all adds to the current selection and never clears it; with no current filter it
        // takes every book, as the list then shows.
        (this.currentFilter ?: Filter.ALL).let {
            this.listForFilter(it)?.let { books ->
                for (book in books) {
                    this.itemsToDelete.add(book.guid)
                }
                notifyDidUpdateSelection()
            }
        }
    }

    fun didPressDeleteButton() {
        if (!inDeleteMode) {
            Log.warn { "Delete button pressed despite not being in edit mode." }
            return
        }

        Log.debug { "" }
        // The delegate gets a copy of the guids, and the selection and delete mode are left
        // unchanged here.
        this.deleteDelegate?.onDeleteItems(this.itemsToDelete.toList())
    }

    fun onDestroy() {
        // Because the calls below are null-safe, selection and filter updates after this do
        // nothing.
        listViewAdapter?.onDestroy()
        listViewManager = null
        listViewAdapter = null
        bookTypeSelectorController = null
        segmentedControl = null
    }

    override fun isInDeleteMode() = inDeleteMode
    override fun isItemSelected(guid: Guid): Boolean {
        // Outside delete mode this reports no item as selected.
        return inDeleteMode && itemsToDelete.contains(guid)
    }

    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        // A filter change made by the user scrolls to the top, unlike data refreshes.
        updateBookListViewForFilter(filter, scrollToTop = true)
        this.selectionDidChangeListener?.invoke()
    }

    override fun onDidSelectItem(guid: Guid) {
        Log.debug { guid.toString() }
        // This toggles the guid without checking inDeleteMode.
        if (itemsToDelete.contains(guid)) {
            itemsToDelete.remove(guid)
        } else {
            itemsToDelete.add(guid)
        }
        notifyDidUpdateSelection()
    }

    override fun onDidLongPressItem(guid: Guid) {
        Log.debug { guid.toString() }
        // Delete mode is entered first, so the delegate hears onDidEnterDeleteMode before the
        // selection count. Because the call toggles, a long press on an item that is already
        // selected deselects it.
        if (!inDeleteMode) {
            inDeleteMode = true
        }

        onDidSelectItem(guid)
    }

    private fun onBookSelected(book: BookLibraryEntry) {
        // Opening details goes through the shared controller's current tab, independent of delete
        // mode.
        val fragment = BookDetailsFragment.createBookDetailsFragment(book)
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }

    private fun notifyDidUpdateSelection() {
        this.deleteDelegate?.onDidUpdateSelection(this.itemsToDelete.size)
        // The whole list is redrawn so that every item's selection mark is refreshed.
        this.listViewAdapter?.notifyDataSetChanged()
    }

    /**
     * The owner implements these to show the selection count, to react to entering or leaving
     * delete mode, and to delete the given guids.
     */
    interface DeleteDelegate {
        fun onDeleteItems(guids: List<Guid>)
        fun onDidUpdateSelection(selectedItemCount: Int)
        fun onDidEnterDeleteMode()
        fun onDidExitDeleteMode()
    }
}
