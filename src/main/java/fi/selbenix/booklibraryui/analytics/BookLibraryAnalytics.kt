/*
 * Only onDidOpenBookDetailsView takes a nullable activity, so a details view may be reported
 * without one.
 */
package fi.selbenix.booklibraryui.analytics

import android.app.Activity
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibraryui.Tab

/**
 * The integrator's listener for what the user does in the library.
 */
interface BookLibraryAnalytics {
    fun onDidOpenBookDetailsView(activity: Activity?, book: Book)

    fun onDidSelectLibraryTab(activity: Activity, tab: Tab)

    fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int)
}
