/*
 * Each event goes to Provider.eventLogger wrapped in a handler object that carries the event's
 * data.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.booklibraryui.Provider

/**
 * Events that the library screens log through the library event logger, once it is available.
 */
internal object EventLoggingHelper {
    fun didOpenCategory(category: String) {
        Provider.eventLogger.get(DidOpenCategoryHandler(category))
    }
}
