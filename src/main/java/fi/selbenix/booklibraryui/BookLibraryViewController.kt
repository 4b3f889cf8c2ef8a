/*
 * Builds the library screen inside a container. It inflates one layout, keeps only the top or
 * bottom tab bar, and wires up tab navigation, the action bar and an optional mini player. It then
 * follows two feed sources, the content feed state and the library content feed holder, and on
 * every change it redraws the loading spinner and the failure message. Construction registers both
 * listeners and draws once. onDestroyView must be called to unregister them and drop the views.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import fi.selbenix.booklibrary.feed.LibraryContentFeed
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.booklibraryui.controllers.ActionBarController
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.common.ui.tabbar.TabFragment

class BookLibraryViewController(
    activity: Activity,
    containerView: ViewGroup,
    fragmentManager: FragmentManager?,
    tabBarType: TabBarType = TabBarType.TOP,
    tabs: List<ITab>,
    initialTab: ITab,
    val uiConfiguration: BookLibraryUiConfiguration?,
    tabSelectionListener: TabBarController.TabSelectionListener,
    private val contentFeedState: ContentFeedState,
    private val libraryContentFeedHolder: LibraryContentFeedHolder,
    actionBarProvider: ActionBarProvider?,
    featuredHeaderViewUpdater: FeaturedHeaderViewUpdater?,
) {

    var activity: Activity? = activity
        private set

    private var fragmentManager: FragmentManager? = fragmentManager
    /**
     * These lambdas are kept in fields so onDestroyView can remove the same instances; a freshly
     * written lambda would not match the registered one.
     */
    private val contentFeedUpdateListener = { it: ContentFeedState.State -> updateViews(it) }

    /**
     * Ignores the new feed and redraws from the current content state, because updateViews checks
     * whether a feed is present on its own.
     */
    private val libraryContentFeedUpdateListener = { _: LibraryContentFeed? ->
        updateViews(contentFeedState.state)
    }

    var actionBarProvider: ActionBarProvider? = actionBarProvider
        private set

    var featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = featuredHeaderViewUpdater
        private set

    /**
     * inflate with a non-null root attaches the layout and returns that root, so this holds the
     * container and lookups search all of it.
     */
    private var libraryContainerView: View?

    var tabBarController: TabBarController? = null
        private set

    internal var miniplayerController: MiniplayerController? = null
        private set

    internal val currentTab: ITab?
        get() {
            return tabBarController?.currentTab
        }

    init {
        val view = activity.layoutInflater.inflate(R.layout.booklibraryui_main_layout, containerView)
        // BOTTOM hides the top TabLayout and hands the bottom bar to the tab controller; for TOP
        // or BOTTOM exactly one of the two bars ends up non-null.
        val bottomTabBar = if (tabBarType == TabBarType.BOTTOM) {
            view.findViewById<TabLayout>(R.id.booklibraryui_top_tab_bar).visibility = View.GONE
            view.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar)
        } else {
            null
        }

        val topTabBar = if (tabBarType == TabBarType.TOP) {
            view.findViewById<BottomNavigationView>(R.id.booklibraryui_bottom_tab_bar).visibility =
                View.GONE
            view.findViewById<TabLayout>(R.id.booklibraryui_top_tab_bar)
        } else {
            null
        }

        // A supplied provider is used as is; otherwise an ActionBarController is built with the
        // top tab bar, which is null in bottom-bar mode.
        this.actionBarProvider = actionBarProvider
            ?: ActionBarController(
                activity,
                topTabBar,
                this.uiConfiguration,
                BookLibraryActionListener(activity)
            )

        libraryContainerView = view

        val showTextLabels = activity.resources
            .getBoolean(R.bool.booklibraryui_bottom_tab_bar_show_labels)

        // The fragment manager may be null here, and the tab controller receives it as given.
        tabBarController = TabBarController(
            activity,
            this.fragmentManager,
            bottomTabBar,
            topTabBar,
            R.id.booklibraryui_content_view,
            tabs,
            initialTab,
            tabSelectionListener,
            showTextLabels
        )

        // A resource flag decides whether the mini player is driven; when it is false the
        // controller stays null and the layout view is left untouched.
        miniplayerController = if (activity.resources.getBoolean(R.bool.booklibraryui_miniplayer_enabled)) {
            val miniPlayerView = view.findViewById<View>(R.id.booklibraryui_miniplayer)
            MiniplayerController(miniPlayerView)
        } else {
            null
        }

        // Listeners are registered before the first draw so no change made after this point is
        // missed, and the direct call draws the state as it is now.
        contentFeedState.addListener(contentFeedUpdateListener)
        libraryContentFeedHolder.addListener(libraryContentFeedUpdateListener)
        updateViews(contentFeedState.state)
    }

    /**
     * Removes the feed listeners and drops the references to the activity, fragment manager and
     * views. After this, the null-safe calls on this controller do nothing.
     */
    fun onDestroyView() {
        contentFeedState.removeListener(contentFeedUpdateListener)
        libraryContentFeedHolder.removeListener(libraryContentFeedUpdateListener)
        tabBarController?.onDestroyView()
        tabBarController = null
        actionBarProvider?.onDestroyView()
        actionBarProvider = null
        fragmentManager = null
        libraryContainerView = null
        miniplayerController = null
        activity = null
        featuredHeaderViewUpdater = null
    }

    fun verifyStateAfterActivityRestore() {
        tabBarController?.checkTabBarState()
    }

    fun resetViewState() {
        tabBarController?.popAllTabsToRoot()
    }

    /**
     * Returns false once the fragment manager has been dropped, leaving the back press to the
     * caller.
     */
    fun handleBackPressed(): Boolean {
        return fragmentManager?.let { TabFragment.handleBackPressed(it) } ?: false
    }

    /**
     * Reports false after onDestroyView, even for a tab that was configured.
     */
    fun hasTab(tab: Tab): Boolean {
        return (tabBarController?.hasTab(tab) ?: false)
    }

    /**
     * Views are looked up on each call, and the safe calls skip them after the container is
     * dropped.
     */
    private fun updateViews(state: ContentFeedState.State) {
        val showReady = {
            libraryContainerView?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)?.visibility =
                View.GONE
            libraryContainerView?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)?.visibility =
                View.GONE
        }

        // A library content feed that is already held takes precedence over the state, so the
        // screen shows as ready even while the state is WAITING or FAILED.
        if (LibraryContentFeedHolder.hasLibraryContentFeed) {
            showReady()
        } else {
            // For example, WAITING with no feed shows the spinner and hides the failure text;
            // State values not listed change nothing.
            when (state) {
                ContentFeedState.State.READY -> showReady()

                ContentFeedState.State.WAITING -> {
                    libraryContainerView?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)?.visibility =
                        View.VISIBLE
                    libraryContainerView?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)?.visibility =
                        View.GONE
                }

                ContentFeedState.State.FAILED -> {
                    libraryContainerView?.findViewById<ProgressBar>(R.id.booklibraryui_waiting_for_content_progress)?.visibility =
                        View.GONE
                    libraryContainerView?.findViewById<TextView>(R.id.booklibraryui_content_loading_failed)?.visibility =
                        View.VISIBLE
                }

                else -> {}
            }
        }
    }
}
