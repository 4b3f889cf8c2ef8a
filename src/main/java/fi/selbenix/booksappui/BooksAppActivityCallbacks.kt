/*
 * Contract the main activity uses: a fixed tab list, and providers for each creation, which may be
 * null.
 */
package fi.selbenix.booksappui

import android.app.Activity
import fi.selbenix.common.ui.tabbar.ITab

/**
 * What the app gives the main activity: the library's tabs and, on each activity creation, its
 * header updater and filters.
 */
interface BooksAppActivityCallbacks {
    val tabs: List<ITab>

    fun onCreate(activity: Activity): AppViewStateProviders?
}
