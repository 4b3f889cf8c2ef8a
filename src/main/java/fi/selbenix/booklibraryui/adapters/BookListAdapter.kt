/*
 * A RecyclerView adapter that shows library entries as list items and keeps their reading and
 * listening positions current. setBooks first moves the position listener from the old books to
 * the new ones, then swaps the list, may set one shared cover height and redraws every row. The
 * epub and audiobook position maps are shared by three paths: the bulk requestUpdate callback
 * replaces them, the per-book listener patches single entries, and binding reads them. The owner
 * should call onDestroy so the listener is unregistered from the current books.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookListItemHelper
import fi.selbenix.booklibraryui.BookListItemWidthCalculator
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.PositionUpdate
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Guid
import fi.selbenix.common.promise.ProviderSingleWrapper

class BookListAdapter(
    private val layoutInflater: LayoutInflater,
    private val itemWidthCalculator: BookListItemWidthCalculator,
    private val listType: BookCoverOverlayProvider.Type,
    private val deleteDelegate: DeleteDelegate? = null,
    private val shouldCalculateMaxHeightForUnifiedCoverContainerHeight: Boolean = false,
    private val iconAndTextColor: Int? = null,
    private val selectionListener: (BookLibraryEntry) -> Unit,
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {
    enum class ListType { VERTICAL, HORIZONTAL }

    /**
     * This resource flag, together with a non-null deleteDelegate, decides whether positions are
     * tracked and whether the helper shows the progress overlay.
     */
    private val progressOverlayEnabled =
        layoutInflater.context.resources.getBoolean(R.bool.booklibraryui_progress_overlay_enabled)

    private var books: List<BookLibraryEntry>? = null

    /**
     * These maps stay null until the first requestUpdate callback assigns them, so per-book
     * updates that arrive before then are not stored.
     */
    internal var epubPositions: MutableMap<Guid, PositionMarker>? = null
    internal var audiobookPositions: MutableMap<Guid, Position>? = null

    /**
     * For each position type, a non-null value is stored and a null value removes the entry. After
     * that, only the row whose guid matches is redrawn, and a guid that is not in the list redraws
     * nothing.
     */
    internal val bookPositionListener: PositionUpdate =
        PositionUpdate(false) { guid, epubPosition, audiobookPosition ->
            if (epubPosition != null) {
                epubPositions?.set(guid, epubPosition)
            } else {
                epubPositions?.remove(guid)
            }

            if (audiobookPosition != null) {
                audiobookPositions?.set(guid, audiobookPosition)
            } else {
                audiobookPositions?.remove(guid)
            }

            val position = books?.indexOfFirst { it.guid == guid } ?: -1
            if (position >= 0) notifyItemChanged(position)
        }

    init {
        // Item ids come from the guid hash in getItemId, so a row keeps its id when the list is
        // reordered.
        setHasStableIds(true)

        // Item size follows from the calculated width, so a width change redraws every row.
        itemWidthCalculator.listener = object : BookListItemWidthCalculator.Listener {
            override fun onItemSizeChanged() = notifyDataSetChanged()
        }
    }

    /**
     * When this is null, every register, unregister and requestUpdate step in the adapter is
     * skipped.
     */
    private val bookPositions: ProviderSingleWrapper<BookPositions>? =
        if (progressOverlayEnabled && deleteDelegate != null) Provider.bookPositions else null

    private val bookListItemHelper: BookListItemHelper =
        BookListItemHelper(
            layoutInflater.context,
            itemWidthCalculator,
            this.listType,
            deleteDelegate,
            progressOverlayEnabled && deleteDelegate != null,
            selectionListener,
        )

    fun setBooks(books: List<BookLibraryEntry>?) {
        // This must run before this.books is reassigned, because it needs the old list to
        // unregister the listener from books that are leaving.
        updateBookPositions(this.books, books)
        this.books = books
        setUnifiedMaxItemHeightIfNeeded(books)
        notifyDataSetChanged()
    }

    fun onDestroy() {
        itemWidthCalculator.onDestroy()
        bookPositions?.get { bookPositions ->
            books?.forEach { book ->
                bookPositions.unregister(book.guid, bookPositionListener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            BookLibraryListViewHolder {
        val view = layoutInflater.inflate(R.layout.booklibraryui_book_list_item, parent, false)
        return BookLibraryListViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        books?.let {
            it[position].let { book ->
                bookListItemHelper.updateView(
                    holder,
                    book,
                    epubPositions?.get(book.guid),
                    audiobookPositions?.get(book.guid),
                    iconAndTextColor
                )
            }
        }
    }

    override fun getItemCount(): Int = books?.size ?: 0

    override fun getItemId(position: Int): Long {
        // A null list gives -1 as the id.
        return books?.get(position)?.guid?.hashCode()?.toLong() ?: -1
    }

    private fun updateBookPositions(currentBooks: List<BookLibraryEntry>?, incomingBooks: List<BookLibraryEntry>?) {
        // The get callback may run later, but it captures both lists as they were when setBooks
        // was called.
        bookPositions?.get { bookPositions ->
            currentBooks?.forEach { oldBook ->
                bookPositions.unregister(oldBook.guid, bookPositionListener)
            }

            incomingBooks?.forEach { newBook ->
                bookPositions.register(newBook.guid, bookPositionListener)
            }

            // The returned map is kept as it is when it is already mutable. Otherwise it is
            // copied, so the listener can set and remove entries in it later.
            incomingBooks?.let { newBooks ->
                bookPositions.requestUpdate(newBooks.map { book -> book.guid }) { epubPositionMap, audiobookPositionMap ->
                    epubPositions = when (epubPositionMap) {
                        is MutableMap<Guid, PositionMarker> -> epubPositionMap
                        else                                -> epubPositionMap.toMutableMap()
                    }
                    audiobookPositions = when (audiobookPositionMap) {
                        is MutableMap<Guid, Position> -> audiobookPositionMap
                        else                          -> audiobookPositionMap.toMutableMap()
                    }
                    notifyDataSetChanged()
                }
            }
        }
    }

    private fun setUnifiedMaxItemHeightIfNeeded(books: List<BookLibraryEntry>?) {
        if (books == null || !shouldCalculateMaxHeightForUnifiedCoverContainerHeight) return

        // The ratio starts at -1 so any positive ratio replaces it. An empty list leaves it at -1,
        // and the shared height is then not changed.
        var maxHeightRatio: Float = -1f
        books.forEach { book ->
            val coverWidth = book.remoteBook.coverWidth
            val coverHeight = book.remoteBook.coverHeight
            // This is height per unit of width. For example, a 200-wide, 300-high cover gives 1.5,
            // and with an item width of 120 the shared height becomes 180.
            val currentHeightRatio = coverHeight.toFloat() / coverWidth
            if (currentHeightRatio > maxHeightRatio) {
                maxHeightRatio = currentHeightRatio
            }
        }

        if (maxHeightRatio > 0) {
            val maxHeight = itemWidthCalculator.itemWidth * maxHeightRatio
            bookListItemHelper.unifiedMaxItemHeight = maxHeight.toInt()
        }
    }

    /**
     * The helper uses this to decide selection and delete-mode behaviour. Its presence is also one
     * of the two conditions for position tracking.
     */
    interface DeleteDelegate {
        fun isItemSelected(guid: Guid): Boolean
        fun isInDeleteMode(): Boolean
        fun onDidSelectItem(guid: Guid)
        fun onDidLongPressItem(guid: Guid)
    }
}
