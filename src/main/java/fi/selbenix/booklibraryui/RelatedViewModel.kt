/*
 * Immutable data that populateRelatedContent renders, one row per item.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibraryEntry

internal data class RelatedViewModel(
	val items: List<Item>
) {
	data class Item(
		val displayName: String,
		val books: List<BookLibraryEntry>
	)
}
