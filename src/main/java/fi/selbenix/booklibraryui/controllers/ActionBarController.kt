/*
 * Fills the action bar container handed over through ActionBarProvider with one of two inflated
 * title layouts. A tab id whose tab BookLibraryController reports as present gets the featured
 * layout with a search button. Anything else gets the default layout with a title and a back
 * button that reports to ActionListener. Both paths can reach setTopActionBarVisibility, which
 * shows or hides the top tab bar and its padding together and tells Provider.navigationDelegate
 * whether the library tab's top level was entered or left. onDestroyView drops the held context,
 * tab bar, inflater and listener, so later calls inflate nothing and no longer reach the back
 * callback.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.fragments.SearchFragment

class ActionBarController(
    context: Context,
    private var topTabBar: ViewGroup?,
    private var uiConfiguration: BookLibraryUiConfiguration?,
    actionListener: ActionListener,
) : ActionBarProvider {
    /**
     * These are nullable vars so onDestroyView can release them, and every later use goes through
     * a safe call.
     */
    private var context: Context? = context
    private var actionListener: ActionListener? = actionListener
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)

    interface ActionListener {
        fun onBackButtonPressed()
    }

    override fun actionBar(
        viewId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ) {
        // A null viewId means a screen outside the tab roots, so it gets the plain title view
        // using the given title.
        if (viewId != null) {
            setActionBar(actionBarContainerView, Tab.fromId(viewId))
        } else {
            setDefaultTitleView(actionBarContainerView, title)
        }
    }

    override fun onDestroyView() {
        context = null
        topTabBar = null
        layoutInflater = null
        actionListener = null
    }

    //region Action Bars
    private fun setActionBar(actionBarContainerView: ViewGroup, tab: Tab) {
        // Only tabs that BookLibraryController has get the featured bar. Other tabs fall back to
        // the default title view with their identifier title, and a tab without identifierInfo
        // gets no title view inflated at all.
        if (BookLibraryController.hasTab(tab)) {
            setFeaturedTitleView(actionBarContainerView, tab)
        } else {
            tab.identifierInfo?.let { identifierInfo ->
                setDefaultTitleView(
                    actionBarContainerView,
                    context?.getString(identifierInfo.titleId)
                )
            }
        }
    }

    private fun setFeaturedTitleView(actionBarContainer: ViewGroup, tab: Tab) {
        // The layout is attached under the custom action bar child, while the lookups below search
        // the whole container, so they still find the views added here.
        layoutInflater?.inflate(
            R.layout.booklibraryui_action_bar_title_featured,
            actionBarContainer.findViewById(R.id.booklibraryui_custom_action_bar)
        )

        // Visibility is only switched on when this tab is the current one. Building the bar for a
        // background tab therefore leaves the top tab bar and the navigation delegate untouched.
        if (BookLibraryController.getCurrentTab() == tab) {
            setTopActionBarVisibility(actionBarContainer, View.VISIBLE)
        }

        val title: TextView =
            actionBarContainer.findViewById(R.id.booklibraryui_action_bar_title)
        // Without a configured topLevelTitle, the layout's own text stays.
        uiConfiguration?.topLevelTitle?.let { title.text = it }
        // Search opens inside the current tab rather than switching tabs. A SearchFragment is
        // flagged to show the keyboard on resume before the cast.
        actionBarContainer.findViewById<ImageButton>(R.id.booklibraryui_search_button)
            .setOnClickListener { BookLibraryController.openFragmentInCurrentTab(Tab.SEARCH.fragment().also { (it as? SearchFragment)?.setShowKeyboardOnResume() } as ActionBarUpdatingFragment) }
    }

    private fun setDefaultTitleView(actionBarContainer: ViewGroup, title: String?) {
        layoutInflater?.inflate(
            R.layout.booklibraryui_action_bar_title_default,
            actionBarContainer.findViewById(R.id.booklibraryui_custom_action_bar)
        )

        val titleTextView =
            actionBarContainer.findViewById<TextView>(R.id.booklibraryui_action_bar_title)
        titleTextView.text = title
        // The back button sits inside the custom action bar view, so the lookup is scoped to it.
        setBackButtonVisibility(
            actionBarContainer.findViewById(R.id.booklibraryui_custom_action_bar),
            true
        )
        // Screens that are not tab roots always hide the top tab bar, which also sends the
        // navigate-from callback.
        setTopActionBarVisibility(actionBarContainer, View.GONE)
    }
    //endregion

    private fun setTopActionBarVisibility(actionBarContainer: ViewGroup, visibility: Int) {
        actionBarContainer.findViewById<View>(R.id.booklibraryui_top_tab_bar_padding).visibility = visibility
        topTabBar?.visibility = visibility

        // Any visibility other than VISIBLE, including INVISIBLE, counts as leaving the top level.
        Provider.navigationDelegate?.let {
            if (visibility == View.VISIBLE) {
                it.onDidNavigateToLibraryTabTopLevel()
            } else {
                it.onDidNavigateFromLibraryTabTopLevel()
            }
        }
    }

    private fun setBackButtonVisibility(actionBar: ViewGroup, isVisible: Boolean) {
        val backButton = actionBar.findViewById<ImageButton>(R.id.backButton)
        // Hiding uses INVISIBLE, so the button keeps its space. The click listener is only set
        // when showing, so an earlier listener stays attached after hiding.
        backButton.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        if (isVisible) {
            backButton.setOnClickListener {
                actionListener?.onBackButtonPressed()
            }
        }
    }
}
