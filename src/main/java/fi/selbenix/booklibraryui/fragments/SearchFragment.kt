/*
 * Shows a searchable list of library entries, where the entries searched depend on which factory
 * built the fragment: a named book list, all entries, books only, albums only, or the top-level
 * default. onCreate builds the helper and loads entries from any library already held.
 * onBookLibraryUpdated picks the source list into books, and updateBookList narrows it by the
 * search view's query and hands the result to the helper. Each query change or submit reruns
 * updateBookList. setShowKeyboardOnResume must be called before onResume for the keyboard to open.
 */
package fi.selbenix.booklibraryui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.extensions.bookList

class SearchFragment : ActionBarUpdatingFragment() {
    private var helper: BookListFragmentHelper? = null
    private var searchView: SearchView? = null
    /**
     * Source entries chosen by onBookLibraryUpdated before any query filtering; null until a
     * library arrives, and updateBookList does nothing while it is null.
     */
    private var books: List<BookLibraryEntry>? = null
    /**
     * One-shot flag set by setShowKeyboardOnResume and consumed by the next onResume.
     */
    private var showKeyboardOnResume: Boolean = false

    companion object {
        private const val KEY_BOOK_LIST_NAME = "booklistname"
        private const val KEY_TITLE = "title"
        private const val KEY_IS_BOOK_SEARCH = "isbooksearch"
        private const val KEY_IS_MUSIC_SEARCH = "ismusicsearch"

        fun topLevelFragment(): SearchFragment {
            return SearchFragment()
        }

        /**
         * A null list name leaves the key absent, so bookListName reads null and
         * onBookLibraryUpdated falls through to the other sources. The title is always stored,
         * which makes actionBarId null and limits the filters to ALL.
         */
        fun bookListSearchFragment(
            bookListName: String?,
            title: String
        ): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            if (bookListName != null) {
                args.putString(KEY_BOOK_LIST_NAME, bookListName)
            }
            args.putString(KEY_TITLE, title)
            fragment.arguments = args
            return fragment
        }

        /**
         * With no list name and neither search flag set, the source becomes all entries, or only
         * non-podcasts if the top-level resource flag is on.
         */
        fun allEntriesSearchFragment(title: String): SearchFragment {
            return bookListSearchFragment(null, title)
        }

        fun bookSearchFragment(title: String): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putBoolean(KEY_IS_BOOK_SEARCH, true)
            args.putString(KEY_TITLE, title)
            fragment.arguments = args
            return fragment
        }

        fun musicSearchFragment(title: String): SearchFragment {
            val fragment = SearchFragment()
            val args = Bundle()
            args.putBoolean(KEY_IS_MUSIC_SEARCH, true)
            args.putString(KEY_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }

    private val bookListName get() = arguments?.getString(KEY_BOOK_LIST_NAME, null)

    private val title get() = arguments?.getString(KEY_TITLE, null)

    /**
     * False both when the key is missing and when there are no arguments at all, as with
     * topLevelFragment.
     */
    private val isBookSearch get() = arguments?.getBoolean(KEY_IS_BOOK_SEARCH, false) ?: false

    private val isMusicSearch get() = arguments?.getBoolean(KEY_IS_MUSIC_SEARCH, false) ?: false

    private val onlyBooksAndAudiobooksInBookSearch: Boolean
        get() = resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_all_books)

    private val onlyBooksAndAudiobooksInTopLevelSearch: Boolean
        get() =
            resources.getBoolean(R.bool.booklibraryui_only_books_and_audiobooks_in_top_level_search)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a context no helper is made, so view setup and list updates through the helper
        // are skipped.
        val context = context ?: return
        helper = BookListFragmentHelper(context, BookCoverOverlayProvider.Type.SEARCH_LIST_ITEM)

        // At this point searchView is still null, so the first updateBookList applies no query and
        // passes the whole source list.
        BookLibraryHolder.bookLibrary?.also { onBookLibraryUpdated(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater
            .inflate(R.layout.booklibraryui_fragment_search, container, false)
            .apply {
                val typeGroup = findViewById<RadioGroup>(R.id.fragmentSearchBookType)
                helper?.also {
                    val recyclerView = findViewById<RecyclerView>(R.id.bookListView)
                    // Every fragment with a title, meaning each factory except topLevelFragment,
                    // gets only the ALL filter; the top-level one gets the helper's full filter
                    // set.
                    val filters = if (title != null) listOf(Filter.ALL) else BookListFragmentHelper.bookListFilters
                    it.setupView(recyclerView, typeGroup, filters)
                }
                searchView = configureSearchView(this)
            }
    }

    override fun onResume() {
        super.onResume()
        if (showKeyboardOnResume) {
            // Reset the iconified value twice to properly show the keyboard
            searchView?.isIconified = true
            searchView?.isIconified = false
            // Cleared so later resumes leave the search view's state alone.
            showKeyboardOnResume = false
        }
    }

    override fun onDestroyView() {
        helper?.onDestroy()
        searchView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        super.onDestroy()
    }

    /**
     * Only the untitled top-level fragment ties itself to the search navigation item.
     */
    override val actionBarId: Int? get() = if (title == null) {
        R.id.booklibraryui_navigation_search
    } else {
        null
    }

    override val actionBarTitle: String? get() {
        return title
    }

    override val isActionBarHidden: Boolean get() {
        return resources.getBoolean(R.bool.booklibraryui_hide_search_top_bar)
    }

    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        // A named list wins; if bookList returns null for that name, the elvis falls through.
        // Example: name "x" missing from the library, with neither search flag, gives all entries
        // (or non-podcasts only, per the top-level flag).
        var books: List<BookLibraryEntry>? = bookListName?.let { bookLibrary.bookList(it) }
            ?: if (isBookSearch) {
                bookLibrary.entriesByMediaKind(MediaKind.BOOK).let {
                    if (onlyBooksAndAudiobooksInBookSearch) {
                        // Keeps only entries whose metadata explicitly has isPodcast false;
                        // entries with null extraMetadata are dropped too, because null == false
                        // is false.
                        it.filter { it.remoteBook.extraMetadata?.isPodcast == false }
                    } else {
                        it
                    }
                }
            } else if (isMusicSearch) {
                bookLibrary.entriesByMediaKind(MediaKind.ALBUM)
            } else if (onlyBooksAndAudiobooksInTopLevelSearch) {
                bookLibrary.allEntries.filter { it.remoteBook.extraMetadata?.isPodcast == false }
            } else {
                bookLibrary.allEntries
            }

        this.books = books
        // Reapplies the current query to the new source list.
        updateBookList()
    }

    internal fun setShowKeyboardOnResume() {
        showKeyboardOnResume = true
    }

    private fun configureSearchView(searchViewContainer: View): SearchView {
        return searchViewContainer.findViewById<SearchView>(R.id.fragmentSearchSearchView).apply {
            customizeSearchView(this)
            searchViewContainer.findViewById<SearchView>(R.id.fragmentSearchSearchView).setOnQueryTextListener(
                object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        updateBookList()
                        // A submit filters the same way as typing, then drops focus from the
                        // field.
                        searchViewContainer.findViewById<SearchView>(R.id.fragmentSearchSearchView).clearFocus()
                        return true
                    }

                    override fun onQueryTextChange(newText: String?): Boolean {
                        updateBookList()
                        return true
                    }
                },
            )
        }
    }

    private fun customizeSearchView(searchView: SearchView) {
        val searchAutoCompleteTextView = searchView.findViewById<SearchView.SearchAutoComplete>(
            androidx.appcompat.R.id.search_src_text,
        )

        // Falls back to the default typeface if loading the font resource throws.
        val customSearchFont =
            try {
                ResourcesCompat.getFont(
                    layoutInflater.context,
                    R.font.booklibraryui_search_view,
                )
            } catch (exception: Exception) {
                Typeface.DEFAULT
            }

        searchAutoCompleteTextView.typeface = customSearchFont
    }

    private fun updateBookList() {
        val searchView = searchView
        // The query is null when no view exists, and then the whole source list passes unfiltered.
        val query = searchView?.query
        val books = books?.let {
            if (query.isNullOrEmpty()) {
                it
            } else {
                // Splitting on single spaces and dropping blanks turns "  tolkien  hobbit" into
                // [tolkien, hobbit]. A query of only spaces yields an empty term list, which
                // containsSearchTerms still receives.
                val searchTerms = query.split(" ").filter { term -> term.isNotBlank() }
                it.filter { it.remoteBook.containsSearchTerms(searchTerms) }
            }
        } ?: return

        // The list goes through bookListFilteredBooks before the helper is told to show it.
        helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(books))
    }
}
