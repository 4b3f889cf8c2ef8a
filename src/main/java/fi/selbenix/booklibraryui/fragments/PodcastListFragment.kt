/*
 * Shows a grid of library entries for a podcast whose title and entry guids arrive as fragment
 * arguments. The factory packs them into a Bundle, onCreate reads them back, and onCreateView
 * builds the RecyclerView, its adapter and a radio-group filter controller, then fills the list if
 * a library is already loaded. Each library update resolves the guids to entries, precomputes the
 * audiobook subset and hides the filter row when all entries are of one kind. Both library updates
 * and filter changes end in setBookType, which hands the chosen list to the adapter and scrolls
 * back to the top.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.DynamicColumnsGridLayoutManager
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.controllers.FilterRadioGroupSelectorController
import fi.selbenix.booklibraryui.controllers.FilterSelector
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class PodcastListFragment : ActionBarUpdatingFragment(), FilterSelector.SelectionListener {
    override val actionBarId: Int? = null
    private var podcastTitle: String? = null
    private var bookGuids: List<Guid>? = null
    private var segmentedControl: RadioGroup? = null
    private var listView: RecyclerView? = null
    private var listViewAdapter: BookListAdapter? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var bookTypeSelectorController: FilterRadioGroupSelectorController? = null
    /**
     * Filled only by onBookLibraryUpdated, together with audiobooks, so switching filters reuses
     * these lists instead of querying the library again.
     */
    private var books: List<BookLibraryEntry>? = null
    private var audiobooks: List<BookLibraryEntry>? = null
    /**
     * Remembers the user's choice across library updates; null until a selection or an update sets
     * it, and then treated as Filter.ALL.
     */
    private var currentFilter: Filter? = null

    companion object {
        /**
         * The Bundle keys written here must match the ones onCreate reads. Guids are stored as
         * strings because the Bundle holds a string list.
         */
        fun createBookListFragment(
            title: String,
            guids: List<Guid>,
        ): PodcastListFragment {
            val args = Bundle()
            args.putString("podcasttitle", title)
            args.putStringArrayList("bookguids", ArrayList(guids.map { it.toString() }))
            val fragment = PodcastListFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    // ActionBarUpdatingFragment overrides
    override val actionBarTitle get() = podcastTitle

    // Fragment overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        podcastTitle = arguments?.getString("podcasttitle")
        val strings = arguments?.getStringArrayList("bookguids")
        // mapNotNull drops any string for which Guid.newGuid yields null, so bookGuids can be
        // shorter than the stored list.
        bookGuids = strings?.mapNotNull { Guid.newGuid(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view =
            inflater.inflate(R.layout.booklibraryui_fragment_book_list, container, false)
        this.listView =
            view.findViewById<RecyclerView>(R.id.bookListView).also {
                val widthCalculator =
                    BookListItemWidthCalculator(
                        it,
                        BookListAdapter.ListType.VERTICAL,
                    )
                val layoutManager =
                    DynamicColumnsGridLayoutManager(context).apply {
                        // Column width is capped at the calculated item width including padding,
                        // so the number of columns follows the RecyclerView width.
                        maxColumnWidth = widthCalculator.itemWidthWithPadding
                    }
                this.listViewManager = layoutManager
                this.listViewAdapter =
                    BookListAdapter(
                        layoutInflater = LayoutInflater.from(context),
                        itemWidthCalculator = widthCalculator,
                        BookCoverOverlayProvider.Type.PODCAST_LIST_ITEM,
                        selectionListener = ::onBookSelected,
                    )
                it.setLayoutManager(layoutManager)
                it.setAdapter(listViewAdapter)
            }
        this.segmentedControl =
            view.findViewById<RadioGroup>(R.id.fragmentLibraryBookType).also {
                bookTypeSelectorController =
                    FilterRadioGroupSelectorController(
                        selectionListener = this,
                        radioGroup = it,
                        filters = BookListFragmentHelper.bookListFilters,
                    )
            }
        // When the library is not loaded yet, the list stays empty until the next
        // onBookLibraryUpdated call.
        BookLibraryHolder.bookLibrary?.let { onBookLibraryUpdated(it) }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Library updates
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // Guids that the library cannot resolve are skipped. The remaining entries keep the order
        // of the guid list.
        books = bookGuids?.mapNotNull { bookLibrary.book(it) }
        audiobooks = books?.filter { it.remoteBook.hasAudiobook }
        // For an empty list, all() returns true, so both flags are true and the selector is
        // hidden. When bookGuids is null, both flags are false and the selector stays visible.
        val audioOnly =
            books?.all { it.remoteBook.hasAudio && !it.remoteBook.hasEpub } ?: false
        val epubOnly = books?.all { it.remoteBook.hasEpub && !it.remoteBook.hasAudio } ?: false
        // The type selector is only shown when the list mixes book types
        if (audioOnly || epubOnly) {
            segmentedControl?.visibility = View.GONE
            // The filter is reset because the hidden selector gives the user no way to change it.
            currentFilter = Filter.ALL
        } else {
            segmentedControl?.visibility = View.VISIBLE
        }
        // In the mixed case the earlier choice is kept. For example, after AUDIOBOOKS was picked,
        // a library update shows the fresh audiobooks list, not all entries.
        setBookType(currentFilter ?: Filter.ALL)
    }

    //  FilterSelector listener
    override fun onSelectionDidChange(filter: Filter) {
        Log.debug { filter.toString() }
        currentFilter = filter
        setBookType(filter)
    }

    private fun onBookSelected(book: BookLibraryEntry) {
        Log.debug { book.toString() }
        val details = BookDetailsFragment.createBookDetailsFragment(book)
        // The details screen opens inside the current tab rather than replacing this fragment's
        // tab.
        BookLibraryController.openFragmentInCurrentTab(details)
    }

    private fun setBookType(selectedFilter: Filter) {
        val list =
            when (selectedFilter) {
                // Any filter other than ALL and AUDIOBOOKS sends null to the adapter.
                Filter.ALL -> books
                Filter.AUDIOBOOKS -> audiobooks
                else -> null
            }
        setBooks(list)
    }

    private fun setBooks(list: List<BookLibraryEntry>?) {
        listViewAdapter?.setBooks(list)
        // Each new list is shown from its first item, whatever the previous scroll position was.
        listViewManager?.scrollToPosition(0)
    }
}
