/*
 * Builds the related-content section of a book details view. createViewModel turns a Related's
 * composition members and named book lists into a model that holds only horizontal lists with
 * books present in the library. populateRelatedContent then adds one titled, horizontally
 * scrolling RecyclerView row per item to the bookDetailsRelatedContainer. Book taps from every row
 * go out through bookSelected. The last rendered model is cached, so a repeat call with equal
 * content returns early, and invalidateViewModel clears that cache.
 */
package fi.selbenix.booklibraryui

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.booklibrary.feed.CompositionMember
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.adapters.BookListAdapter
import fi.selbenix.booklibraryui.metadata.Related
import fi.selbenix.booklibraryui.metadata.RelatedBookList
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class RelatedItemsHelper {
	/**
	 * Every adapter built in populateRelatedContent emits into this one subject, so a single
	 * subscription to bookSelected covers taps in all rows.
	 */
	private val bookSelectedPublisher = PublishSubject.create<BookLibraryEntry>()

	val bookSelected: Observable<BookLibraryEntry>
		get() {
			return bookSelectedPublisher
		}

	/**
	 * The model currently rendered in the container; null means the next populateRelatedContent
	 * call rebuilds the rows even if the content is unchanged.
	 */
	private var lastViewModel: RelatedViewModel? = null

	fun populateRelatedContent(view: View, related: Related?) {
		val members = related?.members
		val bookLists = related?.bookLists
		val bookLibrary = BookLibraryHolder.bookLibrary

		// Rendering needs members, book lists and a loaded library; if any is null or empty,
		// control drops to the clearing path below.
		if (!members.isNullOrEmpty() && !bookLists.isNullOrEmpty() && bookLibrary != null) {
			val viewModel = createViewModel(members, bookLists, bookLibrary)
			// RelatedViewModel and Item are data classes, so this compares contents; an equal
			// model leaves the existing rows untouched.
			if (viewModel == lastViewModel) {
				return
			}
			// The cache is updated before the context checks, so a missing context still records
			// this model as rendered.
			lastViewModel = viewModel

			// Old rows are removed first; otherwise each rebuild would append a second set.
			view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).removeAllViews()

			val context = view.context ?: return
			val resources = context.resources ?: return
			val inflater = LayoutInflater.from(context)
			for (item in viewModel.items) {
				val itemView = inflater.inflate(R.layout.booklibraryui_detail_related_list, null)

				val textView = itemView.findViewById<TextView>(R.id.booklibraryuiDetailRelatedItemTitle)
				textView.text = item.displayName

				// Each row gets its own width calculator, measured against the shared container.
				val bookWidthCalculator = BookListItemWidthCalculator(view.findViewById(R.id.bookDetailsRelatedContainer), BookListAdapter.ListType.HORIZONTAL)

				val adapter = BookListAdapter(
					inflater,
					bookWidthCalculator,
					BookCoverOverlayProvider.Type.FEATURED_BOOK_LIST_ITEM,
					null,
					resources.getBoolean(R.bool.booklibraryui_use_horizontal_book_list_unified_cover_container_height),
					null,
					{ bookSelectedPublisher.onNext(it) }
				)
				adapter.setBooks(item.books)
				itemView.findViewById<RecyclerView>(R.id.booklibraryuiDetailRelatedItemBookList).adapter = adapter

				val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
				itemView.findViewById<RecyclerView>(R.id.booklibraryuiDetailRelatedItemBookList).layoutManager = layoutManager

				view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).addView(itemView)
			}
			// The container is made visible only when at least one row was added; an empty model
			// leaves its visibility as it was.
			if (view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).childCount > 0) {
				view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).visibility = View.VISIBLE
			}
			return
		}

		// Clearing the cache here means a later call with valid data always rebuilds, even if it
		// equals what was shown before.
		view.findViewById<LinearLayout>(R.id.bookDetailsRelatedContainer).removeAllViews()
		lastViewModel = null
	}

	/**
	 * Forces the next populateRelatedContent call to rebuild, even when its model equals the
	 * previous one.
	 */
	fun invalidateViewModel() {
		lastViewModel = null
	}

	// One item per horizontal member whose book list has at least one book present in the library
	private fun createViewModel(members: List<CompositionMember>, bookLists: Map<String, RelatedBookList>, bookLibrary: BookLibrary): RelatedViewModel {
		val items = mutableListOf<RelatedViewModel.Item>()
		for (member in members) {
			if (member.style != CompositionMember.Style.HORIZONTAL) {
				continue
			}
			// A member with no list name, or a name missing from bookLists, adds no item.
			val bookListName = member.bookListName ?: continue
			val relatedBookList = bookLists[bookListName] ?: continue
			// Ids the library cannot resolve are dropped; for example, three ids with one known
			// yield an item with one book, and zero known skip the member.
			val books = relatedBookList.books.mapNotNull {
				bookLibrary.book(it)
			}
			if (books.isEmpty()) {
				continue
			}
			items.add(RelatedViewModel.Item(
				displayName = relatedBookList.displayName,
				books = books
			))
		}
		return RelatedViewModel(items)
	}
}
