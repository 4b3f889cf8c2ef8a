/*
 * Forwards library and reader UI events to every registered BookLibraryAnalytics listener. Reader
 * events carry the reader's Book type, so the guid is looked up in the library to get the library
 * Book before forwarding. A failed lookup logs an error and notifies no one. Tab selections are
 * forwarded only for the app's own Tab type. The remaining reader callbacks do nothing.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.extensions.bookForOpening
import fi.selbenix.books.ReaderUiEventListener
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController

class AnalyticsLogger(private val library: BookLibrary) : ReaderUiEventListener, TabBarController.TabSelectionListener {

    /**
     * Being a set, adding the same listener twice registers it once, and one remove takes it out.
     */
    private var listeners: MutableSet<BookLibraryAnalytics> = mutableSetOf()

    fun addListener(listener: BookLibraryAnalytics) {
        listeners.add(listener)
    }

    fun removeListener(listener: BookLibraryAnalytics) {
        listeners.remove(listener)
    }

    // library interactions

    fun didOpenBookDetailsView(activity: Activity?, guid: Guid) {
        // A null result means no listener hears about the view; only the error log records it.
        val book = library.bookForOpening(guid)
        if (book != null) {
            // Looping over a copy lets a listener add or remove listeners during its callback
            // without a ConcurrentModificationException.
            for (listener in this.listeners.toSet()) {
                listener.onDidOpenBookDetailsView(activity, book)
            }
        } else {
            Log.error { "Could not find book with guid: $guid" }
        }
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Other ITab implementations are dropped silently, since listeners expect a Tab.
        if (tab !is Tab) {
            return
        }

        for (listener in this.listeners.toSet()) {
            listener.onDidSelectLibraryTab(activity, tab)
        }
    }

    // reader interactions

    //region ReaderUiEventListener

    override fun onPresented(
        book: fi.selbenix.books.Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation
    ) {

    }

    override fun onTocOpened(book: fi.selbenix.books.Book) {

    }

    override fun onTocClosed(book: fi.selbenix.books.Book) {

    }

    override fun onNavigatedToPage(activity: Activity, book: fi.selbenix.books.Book, pageNumber: Int, pageCount: Int) {
        // Same guid lookup as didOpenBookDetailsView, turning the reader's Book into the library's
        // Book.
        val libraryBook = library.bookForOpening(book.guid)
        if (libraryBook != null) {
            for (listener in this.listeners.toSet()) {
                listener.onNavigatedToPage(activity, libraryBook, pageNumber, pageCount)
            }
        } else {
            Log.error { "Could not find book with guid: ${book.guid}" }
        }
    }

    override fun onDismissed(book: fi.selbenix.books.Book) {

    }

    override fun onFontSizeChanged(book: fi.selbenix.books.Book, fontSize: Int) {

    }

    override fun onThemeChanged(book: fi.selbenix.books.Book, themeIdentifier: String) {

    }

    /**
     * Like the other empty callbacks here, layout changes reach no listener.
     */
    override fun onLayoutChanged(book: fi.selbenix.books.Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) {

    }

    //endregion
}
