/*
 * Consumer that, for each accepted value, tells BookLibraryHolder listeners that the library given
 * at construction was updated; with a null library it does nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.rxjava.functions.Consumer

internal class BookLibraryNotifier(
    private val bookLibrary:
    BookLibrary?
) : Consumer<Unit> {

    override fun accept(unused: Unit?) {
        bookLibrary?.let {
            BookLibraryHolder.notifyListenersOnLibraryUpdated(it)
        }
    }
}
