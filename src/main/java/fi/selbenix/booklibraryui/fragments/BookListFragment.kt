/*
 * Shows a filterable list of books, either for a category or for a named book list. createFragment
 * stores the identifier, title and list type in the arguments, and onCreate reads them, builds the
 * list helper and applies the current library at once. onCreateView attaches the helper to the
 * recycler view and filter group. Each library update then recomputes the filtered books for the
 * chosen type, and a category that has disappeared closes the screen.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListCategory
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookListFragmentHelper
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.extensions.bookList
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.tryCatch

class BookListFragment : ActionBarUpdatingFragment() {
    /**
     * Stored as an ordinal in the arguments and restored with values().
     */
    enum class BookListType { CATEGORY, BOOK_LIST }

    override val actionBarId: Int? = null
    override val actionBarTitle: String? get() = title
    private var title: String? = null
    private var bookListType: BookListType? = null
    internal var listIdentifier: String? = null
    internal var helper: BookListFragmentHelper? = null
    private val eventLogger = Provider.eventLogger
    private val bookLibraryCategories = Provider.bookLibraryCategories

    companion object {
        /**
         * The title falls back to the identifier when no title is given.
         */
        fun createFragment(listIdentifier: String?, title: String?, bookListType: BookListType): BookListFragment {
            val args = Bundle()
            args.putString("listidentifier", listIdentifier)
            args.putString("title", title ?: listIdentifier)
            args.putInt("type", bookListType.ordinal)

            val fragment = BookListFragment()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = context

        // Without a context nothing is set: the helper stays null, so no list is set up, and
        // bookListType stays null, so library updates are ignored.
        if (context != null) {
            listIdentifier = arguments?.getString("listidentifier")
            title = arguments?.getString("title")

            // Reads the stored ordinal; CATEGORY is the fallback only when there are no arguments
            // at all.
            val desiredType = arguments?.getInt("type") ?: BookListType.CATEGORY.ordinal

            bookListType = BookListType.values()[desiredType]
            helper = BookListFragmentHelper(context, BookCoverOverlayProvider.Type.CATEGORY_LIST_ITEM)
            (BookLibraryHolder.bookLibrary)?.let { library -> onBookLibraryUpdated(library) }

            // The open event is logged only when an event logger is available, with the title as
            // its category attribute.
            eventLogger.get { optional ->
                optional.value?.let { eventLogger ->
                    Event.create("Did open book category").run {
                        setAttribute("BookCategory", title)
                        eventLogger.onEvent(this)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_book_list, container, false)
        val filter = view.findViewById<RadioGroup>(R.id.fragmentLibraryBookType)

        helper?.let {
            // Binds the helper to this view's recycler and filter group; this happens again after
            // every view recreation, since onDestroyView tears the binding down.
            helper?.setupView(view.findViewById<RecyclerView>(R.id.bookListView), filter,
                    BookListFragmentHelper.bookListFilters)
        }

        helper?.setFilter()

        return view
    }

    override fun onDestroyView() {
        helper?.onDestroy()
        super.onDestroyView()
    }

    /**
     * Does nothing until onCreate has set a context and a list type.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        val context = context
        val bookListType = bookListType

        if (context != null && bookListType != null) {
            when (bookListType) {
                BookListType.CATEGORY -> {
                    // Categories are resolved asynchronously and looked up by listIdentifier.
                    bookLibraryCategories.get {
                        val category = it.booksInCategories[listIdentifier]

                        if (category is BookListCategory) {
                            val booksInCategory = category.bookList

                            helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(booksInCategory))
                        } else {
                            // The category is no longer available, so leave this list.
                            tryCatch {
                                fragmentManager?.popBackStack()
                            }
                        }
                    }
                }
                BookListType.BOOK_LIST -> {
                    // Named lists are read straight from the library passed in.
                    val booksInCategory = bookLibrary.bookList(listIdentifier)

                    helper?.onBookListShouldUpdate(BookListFragmentHelper.bookListFilteredBooks(booksInCategory))
                }
            }
        }
    }
}
