/*
 * Connects a tab bar (a bottom navigation view or a top tab layout) to one container fragment per
 * tab, all held in one fragment manager. The init block fills the bar from the tab list.
 * configureTabs then either creates a hidden page for each tab or reuses the fragments the manager
 * already holds, and shows a tab. Bar selections go through selectTab to showTab, which either
 * pops the current tab to its root or hides the old page and shows the new one.
 * updateTabBarIfNeeded copies switches made by code back onto the bar. After onDestroyView,
 * switching tabs and popping all pages do nothing.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.tabs.TabLayout

class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView?,
    private val topTabBar: TabLayout?,
    @IdRes private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val tabSelectionListener: TabSelectionListener?,
    private val showLabels: Boolean,
) {
    /**
     * Set only by switchToTab after a page is shown, so showTab can tell a reselection from a
     * switch.
     */
    var currentTab: ITab? = null
        private set
    /**
     * Read by position: switchToTab takes the page at the tab's index in tabs.
     */
    private var pages: List<Fragment>? = null
    private var currentFragment: Fragment? = null

    /**
     * Returns selectTab's result, which is false for an item id that matches no tab.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        selectTab(item.itemId)
    }

    private val onTopTabBarItemSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // init stores tab.id as the tag, so a tag that is not an Int is ignored.
            val tabId = tab?.tag
            if (tabId is Int) {
                selectTab(tabId)
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        // A top tab that is selected again pops to its root. The bottom bar reaches the same
        // result through showTab, because selectTab sees the tab as current.
        override fun onTabReselected(tab: TabLayout.Tab?) {
            popCurrentTabToRoot()
        }
    }

    init {
        // Exactly one bar must be given; both or neither throws IllegalStateException.
        check((bottomTabBar != null) xor (topTabBar != null))
        if (bottomTabBar != null) {
            bottomTabBar.labelVisibilityMode = if (showLabels) NavigationBarView.LABEL_VISIBILITY_LABELED else NavigationBarView.LABEL_VISIBILITY_UNLABELED
            // Menu item ids are tab ids and menu order is the list index. identifierInfo is used
            // before localInfo, and a tab with neither gets no item.
            bottomTabBar.menu.clear()
            tabs.forEachIndexed { index, item ->
                item.identifierInfo?.let { info ->
                    bottomTabBar.menu.add(Menu.NONE, item.id, index, info.titleId)?.setIcon(info.iconId)
                } ?: item.localInfo?.let { info ->
                    bottomTabBar.menu.add(Menu.NONE, item.id, index, info.title)
                        .setIcon(info.icon)
                }
            }
            bottomTabBar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        }
        if (topTabBar != null) {
            // Only tabs with identifierInfo get a top tab, but updateTabBarIfNeeded selects top
            // tabs by list index.
            tabs.forEach { tab ->
                tab.identifierInfo?.let { info ->
                    topTabBar.addTab(topTabBar.newTab().setText(info.titleId).setTag(tab.id))
                }
            }
            topTabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
        }
        configureTabs(tabs, initialTab)
    }

    /**
     * Needs a shown page that is a TabFragment; if currentFragment is null or another type, the
     * cast throws.
     */
    fun openFragment(fragment: Fragment) {
        (currentFragment as TabFragment).replaceFragment(fragment, true)
    }

    /**
     * fragmentManager is never set again, so later switches and configuration find no manager and
     * do nothing.
     */
    fun onDestroyView() {
        currentFragment = null
        fragmentManager = null
        pages = null
    }

    /**
     * Throws NoSuchElementException if the bar's selected id matches no tab. If that tab is
     * already current, showTab pops it to its root.
     */
    fun checkTabBarState() {
        bottomTabBar?.let { bottomTabBar ->
            tabs.first { tab -> tab.id == bottomTabBar.selectedItemId }.also { tab ->
                showTab(tab)
            }
        }
    }

    fun popAllTabsToRoot() {
        pages?.forEach { fragment ->
            if (fragment is TabFragment) {
                fragment.popToRoot()
            }
        }
    }

    fun hasTab(tab: ITab): Boolean =
        tabs.contains(tab)

    /**
     * Returning true lets the bottom bar mark the item as selected.
     */
    private fun selectTab(@IdRes id: Int): Boolean =
        tabs.find { it.id == id }?.let { tab ->
            showTab(tab)
            tabSelectionListener?.onTabSelected(activity, tab)
            true
        } ?: false

    private fun configureTabs(tabs: List<ITab>, initialTab: ITab) {
        fragmentManager?.let { fragmentManager ->
            val pages = if (fragmentManager.fragments.isEmpty()) {
                createTabs(tabs)
            } else {
                fragmentManager.fragments.also {
                    if (currentFragment == null) {
                        currentFragment = it.firstOrNull { fragment ->
                            !fragment.isHidden
                        }
                    }
                }
            }
            this.pages = pages

            // A restored page that carries a tab id is shown again without popping its stack;
            // otherwise initialTab is shown.
            val currentTabId = (currentFragment as? TabFragment)?.tabId
            if (currentTabId != null) {
                val tab = this.tabs.first { it.id == currentTabId }
                showTab(tab, allowPopToRoot = false)
            } else {
                showTab(initialTab)
            }
        }
    }

    private fun createTabs(tabs: List<ITab>): List<Fragment> {
        if (fragmentManager == null) {
            return emptyList()
        }
        val pages = tabs.map { tab ->
            TabFragment.create(tab.fragment(), tab)
        }
        // Each page is added and hidden in its own transaction, so no page is visible until
        // switchToTab shows one.
        pages.forEach { page ->
            val transaction = fragmentManager?.beginTransaction()
                ?.add(containerId, page)
                ?.hide(page)
            transaction?.commit()
        }
        return pages
    }

    private fun showTab(tab: ITab, allowPopToRoot: Boolean = true) {
        // Tapping the current tab again pops it to its root. Restoring passes false so a kept
        // stack survives.
        if (tab == currentTab && allowPopToRoot) {
            popCurrentTabToRoot()
        } else {
            switchToTab(tab)
        }
    }

    private fun popCurrentTabToRoot() {
        currentFragment?.let {
            if (it is TabFragment) {
                it.popToRoot()
            }
        }
    }

    private fun switchToTab(tab: ITab) {
        fragmentManager?.let { fragmentManager ->
            val currentFragment = currentFragment
            val currentTabIndex = tabs.indexOf(tab)
            pages?.get(currentTabIndex)?.let { page ->
                val transaction = fragmentManager.beginTransaction()
                if (currentFragment != null) {
                    transaction.hide(currentFragment)
                }
                transaction.show(page)
                transaction.commit()

                this.currentFragment = page
                currentTab = tab

                // The page is notified right after commit, which is asynchronous, so the show may
                // still be pending.
                if (page is TabVisibility) {
                    page.onTabDidBecomeVisible()
                }

                updateTabBarIfNeeded(currentTabIndex)
            }
        }
    }

    /**
     * Moves the bar's selection to tabIndex only when it differs, so the listeners stay attached
     * in the usual case.
     */
    private fun updateTabBarIfNeeded(tabIndex: Int) {
        topTabBar?.let {
            if (topTabBar.selectedTabPosition != tabIndex) {
                // As with the bottom bar below, the listener is off while the code selects.
                topTabBar.removeOnTabSelectedListener(onTopTabBarItemSelectedListener)
                topTabBar.getTabAt(tabIndex)?.select()
                topTabBar.addOnTabSelectedListener(onTopTabBarItemSelectedListener)
            }
        }
        bottomTabBar?.let {
            val tabId = tabs[tabIndex].id
            if (bottomTabBar.selectedItemId != tabId) {
                // While attached, the listener would call selectTab for the tab that was just made
                // current. showTab would then pop it to its root and report it to
                // tabSelectionListener again.
                bottomTabBar.setOnNavigationItemSelectedListener(null)
                bottomTabBar.selectedItemId = tabId
                bottomTabBar.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
            }
        }
    }

    /**
     * Called only for selections made on the bar, after the tab has been shown.
     */
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }
}
