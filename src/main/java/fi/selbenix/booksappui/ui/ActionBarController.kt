/*
 * Chooses and inflates the action bar content for the current navigation destination into the
 * supplied actionBarView. The library destination gets its own layout. Search and featured get
 * nothing. The listed tab destinations and settings get the default title layout with the back
 * button hidden. Any other destination, including a null ID, gets a visible back button whose tap
 * records a crash-report extra and then notifies the ActionListener. Calling onDestroyView clears
 * the context, inflater and listener, so later inflation is skipped and back taps reach no
 * listener.
 */
package fi.selbenix.booksappui.ui

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booksappui.CrashReportingUtils
import fi.selbenix.booksappui.R

class ActionBarController(context: Context, actionListener: ActionListener) : ActionBarProvider {

    interface ActionListener {
        fun onBackButtonPressed()
    }

    /**
     * These three fields are nullable only so that onDestroyView can release them after the view
     * is gone.
     */
    private var context: Context? = context
    private var actionListener: ActionListener? = actionListener
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(context)

    /**
     * The title argument is shown only for settings and unmatched IDs; the tab branches ignore it
     * and load their fixed string resources instead.
     */
    override fun actionBar(viewID: Int?, title: String?, actionBarContainerView: ViewGroup, actionBarView: ViewGroup) {
        when (viewID) {
            R.id.booklibraryui_navigation_library -> {
                setLibraryTitleView(actionBarView)
            }
            R.id.booklibraryui_navigation_search -> {
            }
            R.id.booklibraryui_navigation_all_books -> {
                setTitleView(actionBarContainerView, actionBarView, viewID, context?.getString(R.string.booklibraryui_title_all_books), false)
            }
            R.id.booklibraryui_navigation_featured -> {
            }
            R.id.booklibraryui_navigation_podcasts -> {
                setTitleView(actionBarContainerView, actionBarView, viewID, context?.getString(R.string.booklibraryui_title_podcasts), false)
            }
            R.id.booklibraryui_navigation_music -> {
                setTitleView(actionBarContainerView, actionBarView, viewID, context?.getString(R.string.booklibraryui_title_music), false)
            }
            R.id.booksappui_navigation_settings -> {
                setTitleView(actionBarContainerView, actionBarView, viewID, title, false)
            }
            else -> {
                // Any other view gets a back button; the crash report context falls back to "detail view"
                val defaultTitle = title ?: "detail view"
                // The possibly-null title is what gets displayed, while defaultTitle is used only
                // as the crash-report back button context.
                setTitleView(actionBarContainerView, actionBarView, viewID, title, true, defaultTitle)
            }
        }
    }

    override fun onDestroyView() {
        context = null
        layoutInflater = null
        actionListener = null
    }

    /**
     * The layout is inflated into and attached to actionBar.
     */
    private fun setTitleView(actionBarContainerView: ViewGroup, actionBar: ViewGroup, viewId: Int?, title: String?, withBackButton: Boolean, backButtonContext: String? = null) {
        // Passing actionBar as root attaches the inflated views to it, which is why the lookups
        // below search actionBar.
        layoutInflater?.inflate(R.layout.action_bar_title_default, actionBar)
        actionBar.findViewById<TextView>(R.id.titleDefaultTitle).text = title

        // Only the else branch can reach this with both values null, because every other branch
        // that calls here has a non-null viewId. For example, actionBar(null, null, …) gives a
        // transparent background, elevation 1, a visible right button and a visible back button.
        if (title == null && viewId == null) {
            actionBar.findViewById<LinearLayout>(R.id.actionBarContent).setBackgroundColor(Color.TRANSPARENT)
            actionBarContainerView.elevation = 1f
            actionBar.findViewById<LinearLayout>(R.id.actionBarContent).findViewById<ImageButton>(R.id.booklibraryui_action_bar_right_button).visibility = View.VISIBLE
        }

        setBackButtonVisibility(actionBar, withBackButton, backButtonContext)
    }

    private fun setLibraryTitleView(actionBar: ViewGroup) {
        layoutInflater?.inflate(R.layout.action_bar_library, actionBar)
    }

    private fun setBackButtonVisibility(actionBar: ViewGroup, isVisible: Boolean, backButtonContext: String?) {
        val backButton = actionBar.findViewById<ImageButton>(R.id.backButton)
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift between
        // screens with and without a back button.
        backButton.visibility =
                if (isVisible) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
        if (isVisible) {
            backButton.setOnClickListener {
                // This is non-null only for unmatched destinations, so only those set the "back
                // button context" extra.
                if (backButtonContext != null) {
                    CrashReportingUtils.setExtra("back button context", backButtonContext)
                }
                // The listener is read when the button is tapped, not when it is set up, so a tap
                // after onDestroyView does nothing.
                actionListener?.onBackButtonPressed()
            }
        }
    }
}
