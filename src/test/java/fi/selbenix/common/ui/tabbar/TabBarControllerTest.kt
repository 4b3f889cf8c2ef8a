/*
 * Checks TabBarController with two stub tabs, driven either by a bottom navigation view or by a
 * top TabLayout. controller() attaches the fragment container and a bar to the activity, then
 * builds a controller whose listener appends each user selection to selections. Each tab gets a
 * TabFragment in the activity's fragment manager. openFragment pushes onto the current tab's child
 * manager, and backStack() runs pending commits in both managers before counting. Tests first wait
 * until both tab fragments exist.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabBarControllerTest {

    /**
     * The id doubles as the bottom bar's menu item id, so setting selectedItemId to 102 selects
     * the second tab. fragment() returns a new Fragment on every call.
     */
    private class TestTab(private val id: Int) : ITab {
        override fun getId() = id
        override fun getIdentifierInfo() = ITab.IdentifierInfo(android.R.string.ok, 0)
        override fun getLocalInfo(): ITab.LocalInfo? = null
        override fun fragment(): Fragment = Fragment()
    }

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val container = FrameLayout(activity).apply { id = View.generateViewId() }
    private val bottomBar = BottomNavigationView(activity)
    private val tabs = listOf(TestTab(101), TestTab(102))
    private val selections = mutableListOf<ITab>()

    private fun controller(topBar: TabLayout? = null): TabBarController {
        // Only the first call sets the content view. A later call reuses the container that is
        // already attached and does not add its new top bar to the layout.
        if (container.parent == null) activity.setContentView(LinearLayout(activity).apply {
            addView(container)
            addView(topBar ?: bottomBar)
        })
        // The bottom bar is passed only when no top bar is given. tabs[0] is the tab shown first.
        return TabBarController(
            activity, activity.supportFragmentManager, bottomBar.takeIf { topBar == null }, topBar, container.id, tabs, tabs[0],
            object : TabBarController.TabSelectionListener {
                override fun onTabSelected(activity: Activity, tab: ITab) {
                    selections += tab
                }
            },
            true,
        )
    }

    private fun tabFragment(tab: ITab): TabFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<TabFragment>().first { it.tabId == tab.id }

    private fun backStack(tab: ITab): Int {
        // Fragment commits are asynchronous. Without running the pending transactions of both
        // managers, the count would lag behind the last openFragment.
        activity.supportFragmentManager.executePendingTransactions()
        tabFragment(tab).childFragmentManager.executePendingTransactions()
        return tabFragment(tab).childFragmentManager.backStackEntryCount
    }

    @Test
    fun eachTabKeepsItsBackStackAndReselectPopsToRoot() {
        val controller = controller()
        awaitMain { activity.supportFragmentManager.fragments.size == 2 }
        assertSame(tabs[0], controller.currentTab)
        assertEquals(2, bottomBar.menu.size())

        controller.openFragment(Fragment())
        controller.openFragment(Fragment())
        assertEquals(2, backStack(tabs[0]))

        bottomBar.selectedItemId = 102
        assertSame(tabs[1], controller.currentTab)
        // Only the switch to tabs[1] is recorded. Showing the initial tab at start does not call
        // the listener.
        assertEquals(listOf<ITab>(tabs[1]), selections)
        assertEquals(0, backStack(tabs[1]))
        // Switching hides the other tab's fragment rather than removing it, which is how its two
        // entries survive the switch back.
        assertTrue(tabFragment(tabs[0]).isHidden)

        bottomBar.selectedItemId = 101
        assertEquals(2, backStack(tabs[0]))

        // Selecting the tab that is already shown pops its child back stack to the root.
        bottomBar.selectedItemId = 101
        assertEquals(0, backStack(tabs[0]))
        // Each later reselect pops to the root again.
        controller.openFragment(Fragment())
        bottomBar.selectedItemId = 101
        assertEquals(0, backStack(tabs[0]))
    }

    @Test
    fun aTopBarRebuiltOverTheShownTabKeepsItsBackStack() {
        val topBar = TabLayout(activity)
        val controller = controller(topBar)
        awaitMain { activity.supportFragmentManager.fragments.size == 2 }
        topBar.getTabAt(1)!!.select()
        controller.openFragment(Fragment())
        assertEquals(1, backStack(tabs[1]))

        // The library's view is made again over the same fragments, with a new top bar.
        controller.onDestroyView()
        assertSame(tabs[1], controller(TabLayout(activity)).currentTab)
        assertEquals(1, backStack(tabs[1]))
        // Rebuilding over the shown tab does not report a new selection to the listener.
        assertEquals(listOf<ITab>(tabs[1]), selections)
    }

    @Test
    fun backPopsTheVisibleTabOnlyWhileTheLibraryIsVisible() {
        val controller = controller()
        awaitMain { activity.supportFragmentManager.fragments.size == 2 }
        controller.openFragment(Fragment())
        assertEquals(1, backStack(tabs[0]))

        // LibraryVisibilityTracker.isLibraryVisible is process-wide. While it is false,
        // handleBackPressed returns false and leaves the stack alone. While it is true, each call
        // pops one entry, and at the root it returns false so the activity can handle back itself.
        LibraryVisibilityTracker.isLibraryVisible = false
        assertFalse(TabFragment.handleBackPressed(activity.supportFragmentManager))

        LibraryVisibilityTracker.isLibraryVisible = true
        assertTrue(TabFragment.handleBackPressed(activity.supportFragmentManager))
        assertEquals(0, backStack(tabs[0]))
        assertFalse(TabFragment.handleBackPressed(activity.supportFragmentManager))
    }
}
