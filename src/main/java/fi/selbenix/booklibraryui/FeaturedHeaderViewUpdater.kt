/*
 * A one-method hook through which the integrator adjusts the header view of the featured tab.
 */
package fi.selbenix.booklibraryui

import android.view.View

/**
 * Lets the integrator update the header view at the top of the featured tab.
 */
interface FeaturedHeaderViewUpdater {
    fun updateView(view: View)
}
