/*
 * Part of the stand-in for the e-book reader engine (see Library.kt): what its reading screen
 * tells the app.
 */
package fi.selbenix.books

import android.app.Activity

interface ReaderUiEventListener {
    enum class Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    fun onPresented(book: Book, themeIdentifier: String, orientation: Orientation)
    fun onTocOpened(book: Book)
    fun onTocClosed(book: Book)
    fun onDismissed(book: Book)

    /**
     * Page numbers start at 1.
     */
    fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int)
    fun onFontSizeChanged(book: Book, fontSize: Int)
    fun onThemeChanged(book: Book, themeIdentifier: String)
    fun onLayoutChanged(book: Book, orientation: Orientation, pageNumber: Int, pageCount: Int)
}
