/*
 * Refreshes library content through the controller for every true availability value; false does
 * nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.rxjava.functions.Consumer

object AvailabilityRefresher : Consumer<Boolean> {
    override fun accept(available: Boolean) {
        if (available) {
            BookLibraryController.refreshContent(true)
        }
    }
}
