/*
 * The integrator's hook for filling each library screen's top bar, with onDestroyView as its
 * teardown call.
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup

/**
 * Fills the top bar of each library screen; viewId is the screen's navigation id, if it has one.
 */
interface ActionBarProvider {
    fun actionBar(viewId: Int?, title: String?, actionBarContainerView: ViewGroup, actionBarView: ViewGroup)

    fun onDestroyView()
}
