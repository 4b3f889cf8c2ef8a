/*
 * Supplies the books app with its bottom tabs and the library filter list, adding an app-specific
 * settings tab after the shared featured and library tabs.
 */
package fi.obdevel.sarmaplus

import android.app.Activity
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booksappui.AppViewStateProviders
import fi.selbenix.booksappui.BooksAppActivityCallbacks
import fi.selbenix.common.ui.tabbar.ITab

class ActivityCallbacks : BooksAppActivityCallbacks {
  /**
   * The getter builds a new list, with a new SettingsTab, on every read.
   */
  override val tabs: List<ITab>
    get() = listOf(Tab.FEATURED, Tab.LIBRARY, SettingsTab())

  /**
   * Filters are listed in the order given here.
   */
  override fun onCreate(activity: Activity): AppViewStateProviders {
    return AppViewStateProviders(
      null,
      listOf(
        Filter.ALL,
        Filter.EPUBS,
        Filter.AUDIOBOOKS,
        Filter.DOWNLOADED,
        Filter.COMPLETED
      )
    )
  }
}
