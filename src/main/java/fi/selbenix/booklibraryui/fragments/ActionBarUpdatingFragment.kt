/*
 * Base fragment that fills a custom action bar container in its view from the controller's action
 * bar provider. The bar is drawn once when the view is created. It is then redrawn whenever the
 * controller fires the registered listener, until the fragment is destroyed. Subclasses supply the
 * bar id and title, and may hide the container instead.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.R

abstract class ActionBarUpdatingFragment : BookLibraryListeningFragment() {
    fun interface ActionBarUpdateListener {
        fun onShouldUpdateActionBar()
    }

    abstract val actionBarId: Int?
    abstract val actionBarTitle: String?
    protected open val isActionBarHidden: Boolean = false

    private val actionBarProvider: ActionBarProvider?
        get() {
            return BookLibraryController.getActionBarProvider()
        }

    /**
     * Kept in a field so that the same instance registered in onViewCreated can be removed in
     * onDestroy.
     */
    private val actionBarUpdateListener = ActionBarUpdateListener {
        updateActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateActionBar(view)
        BookLibraryController.addActionBarUpdateListener(actionBarUpdateListener)
    }

    override fun onDestroy() {
        BookLibraryController.removeActionBarUpdateListener(actionBarUpdateListener)
        super.onDestroy()
    }


    private fun updateActionBar() {
        // The listener stays registered until onDestroy, which comes after onDestroyView, so a
        // callback can arrive with no view; that case is skipped.
        view?.let {
            updateActionBar(it)
        }
    }

    private fun updateActionBar(view: View) {
        if (isActionBarHidden) {
            view.findViewById<LinearLayout?>(R.id.booklibraryui_custom_action_bar_container)?.visibility = View.GONE
        } else {
            view.findViewById<LinearLayout?>(R.id.booklibraryui_custom_action_bar_container)?.let { parent ->
                parent.visibility = View.VISIBLE
                // Without a provider, the container is made visible but is not filled. The bar is
                // emptied first, so a redraw replaces the views drawn before.
                actionBarProvider?.actionBar(actionBarId, actionBarTitle, parent, parent.findViewById<LinearLayout>(R.id.booklibraryui_custom_action_bar).apply { removeAllViews() })
            }
        }
    }
}
