/*
 * Declares the hook for opening a book and a default that passes the policy through unchanged.
 * Because onWillOpenBook answers through a callback, an implementation may answer later rather
 * than before it returns.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.Book

/**
 * The integrator's say in opening a book: it gets the library's policy and answers with the one to
 * apply, and it is told when a book was opened.
 */
interface BookOpening {
    fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit)

    fun onDidOpenBook(book: Book, mediaType: BookType)
}

/**
 * Used when the integrator gives no BookOpening: the library's policy stands.
 */
class BookOpeningImpl : BookOpening {
    override fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit) {
        // Answers before returning, with the same policy it was given.
        callback(currentPolicy)
    }

    /**
     * Nothing is recorded when a book was opened.
     */
    override fun onDidOpenBook(book: Book, mediaType: BookType) {
    }
}
