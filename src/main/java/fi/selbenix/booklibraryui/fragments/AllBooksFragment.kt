/*
 * Shows the library's categories as a list and opens the chosen one in the current tab, as a book
 * list, a composition or a search. Categories arrive through bookLibraryCategories. onCreate takes
 * the first snapshot, and onCreateView subscribes to later updates. Each update stores both the
 * name list and the name-to-description map that selection reads. The adapter and views exist only
 * between onCreateView and onDestroyView, and the subscriptions are cleared in onDestroyView too.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookLibraryCategories
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookListCategory
import fi.selbenix.booklibraryui.CategoryDescription
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.CompositionCategory
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.AllBooksCategoryListAdapter
import fi.selbenix.common.Log
import fi.selbenix.rxjava.disposables.CompositeDisposable

class AllBooksFragment : ActionBarUpdatingFragment() {
    /**
     * Category names in the key order of booksInCategories; null until the first update arrives.
     */
    private var categories: List<String>? = null
    private val bookLibraryCategories = Provider.bookLibraryCategories

    /**
     * Maps each category name to its description; onCategorySelected looks the chosen name up
     * here.
     */
    private var books: Map<String, CategoryDescription>? = null

    private val categoryListIconProvider: CategoryListIconProvider?
        get() = Provider.categoryListIconProvider

    override val actionBarId: Int?
        get() = R.id.booklibraryui_navigation_all_books
    override val actionBarTitle: String?
        get() = null

    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: AllBooksCategoryListAdapter? = null

    /**
     * Holds the subscriptions to category updates; cleared in onDestroyView so a rebuilt view
     * subscribes afresh.
     */
    private val disposeBag = CompositeDisposable()

    private val showSearchButton: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)

    private val hideMusic: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bookLibraryCategories.get { categories ->
            updateCategories(categories)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.booklibraryui_fragment_all_books, container, false)

        listViewManager = LinearLayoutManager(context)
        listViewAdapter = AllBooksCategoryListAdapter(LayoutInflater.from(context), categoryListIconProvider) { category ->
            onCategorySelected(category)
        }
        // Categories may already have arrived in onCreate, so the new adapter is filled at once
        // rather than waiting for the next update.
        listViewAdapter?.setCategories(categories)

        listView = rootView.findViewById<RecyclerView>(R.id.categoryListView).apply {
            setHasFixedSize(true)

            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        // Subscribes once the categories object is available; each later update refreshes the
        // stored map and the adapter.
        bookLibraryCategories.get { categories ->
            this.disposeBag.add(categories.categoriesDidUpdate.subscribe {
                updateCategories(categories)
            })
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action bar's right button becomes a search button only when this resource flag is
        // set; otherwise the button is left as the layout has it.
        if (showSearchButton) {
            (view.findViewById<View>(R.id.booklibraryui_action_bar_right_button) as? ImageButton)?.also { button ->
                button.setImageResource(R.drawable.booklibraryui_search_button)
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    onSearchButtonClicked()
                }
            }
        }
    }

    override fun onDestroyView() {
        // With these references cleared, updates that come after the view is gone still store the
        // data, and the null adapter just skips the refresh.
        listView = null
        listViewAdapter = null
        listViewManager = null
        this.disposeBag.clear()
        super.onDestroyView()
    }

    internal fun updateCategories(bookLibraryCategories: BookLibraryCategories) {
        this.books = bookLibraryCategories.booksInCategories
        this.categories = bookLibraryCategories.booksInCategories.keys.toList()
        this.listViewAdapter?.setCategories(this.categories)
    }

    /* Private */

    private fun onCategorySelected(category: String) {
        Log.debug { category }
        // A name missing from the map, or a null map before the first update, opens nothing.
        books?.get(category)?.let { description ->
            val fragment = when (description) {
                is BookListCategory -> {
                    // A search-view category opens a search titled with the all-books string
                    // instead of a book list.
                    if (description.isSearchView) {
                        val title = getString(R.string.booklibraryui_all_books)
                        searchFragment(title)
                    } else {
                        // The category name serves as both the list name and the title.
                        BookListFragment.createFragment(category, category, BookListFragment.BookListType.CATEGORY)
                    }
                }
                is CompositionCategory -> {
                    CompositionFragment.createCategoryFragment(category, category)
                }
            }
            BookLibraryController.openFragmentInCurrentTab(fragment)
        }
    }

    private fun onSearchButtonClicked() {
        BookLibraryController.openFragmentInCurrentTab(searchFragment(getString(R.string.booklibraryui_title_search)))
    }

    private fun searchFragment(title: String): SearchFragment {
        // When this resource flag is set, search is limited to books; otherwise it covers all
        // entries.
        return if (hideMusic) {
            SearchFragment.bookSearchFragment(title)
        } else {
            SearchFragment.allEntriesSearchFragment(title)
        }
    }

    /* BookLibraryListeningFragment implementation */

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // don't handle here but use bookLibraryCategories.get { ... } instead
    }
}
