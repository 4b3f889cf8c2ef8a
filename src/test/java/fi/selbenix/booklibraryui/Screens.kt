/*
 * Hosts the book library in a bare activity so tests can switch tabs, go back and find views as a
 * user would. Every look-up searches the root frame.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.testing.Lookups
import fi.selbenix.testing.awaitMain
import org.robolectric.Robolectric

/**
 * The library shown in an activity as an app shows it (bottom tab bar), with look-ups by what a
 * person sees.
 */
class Screens(tabs: List<ITab>, uiConfiguration: BookLibraryUiConfiguration? = null) : Lookups() {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * The root frame is the activity's whole content and the view that Lookups searches.
     */
    override val root = FrameLayout(activity).also { activity.setContentView(it) }

    init {
        // tabs must not be empty: its first tab is the one selected at start.
        BookLibraryController.showLibraryInView(activity, root, activity.supportFragmentManager, TabBarType.BOTTOM, tabs, tabs[0], uiConfiguration)
        awaitMain { true }
    }

    /** Picks a tab in the tab bar. */
    fun tab(tab: Tab) {
        root.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar).selectedItemId = tab.id
        awaitMain { true }
    }

    /**
     * Throws if no view under the root has the id; the cast is unchecked.
     */
    fun <T : View> view(id: Int): T = views().first { it.id == id } as T

    fun back() {
        BookLibraryController.handleBackPressed()
        awaitMain { true }
    }
}
