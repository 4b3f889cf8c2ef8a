package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibraryEntry

/**
 * A category shown as a list of books, or as the search screen when isSearchView is set.
 */
data class BookListCategory(val bookList: List<BookLibraryEntry>, val isSearchView: Boolean = false) : CategoryDescription()
