/*
 * Extensions on BookLibrary that turn a stored entry into the Book value used to open it, and that
 * resolve a named book list into its entries. The guid overload looks the entry up and hands it to
 * the entry overload.
 */
package fi.selbenix.booklibraryui.extensions

import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.common.Guid

fun BookLibrary.bookForOpening(libraryEntry: BookLibraryEntry): Book {
    val bookListNames = bookListMemberships(libraryEntry)
    return Book(
        libraryEntry.guid,
        bookListNames,
        libraryEntry.remoteBook.title,
        libraryEntry.remoteBook.author ?: libraryEntry.remoteBook.artist ?: "",
        libraryEntry.remoteBook.isFreelyAvailable,
        libraryEntry.remoteBook.extraMetadata?.isPodcast ?: false,
        kind = libraryEntry.kind,
    )
}

fun BookLibrary.bookForOpening(guid: Guid): Book? {
    return book(guid)?.let { bookForOpening(it) }
}

fun BookLibrary.bookList(name: String?): List<BookLibraryEntry>? {
    if (name == null) {
        return null
    }
    return compositionModel
        ?.bookLists
        ?.firstOrNull { it.name == name }
        ?.let { bookList -> bookList.books?.mapNotNull { book(it) } }
}
