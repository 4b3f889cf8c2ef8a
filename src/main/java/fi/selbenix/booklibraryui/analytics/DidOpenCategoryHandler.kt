package fi.selbenix.booklibraryui.analytics

import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger

/**
 * Logs the opening of a book category with the library event logger, if one is available.
 */
internal class DidOpenCategoryHandler(private val category: String) :
    (Optional<LibraryEventLogger>) -> Unit {

    override fun invoke(eventLogger: Optional<LibraryEventLogger>) {
        // When the optional is empty, no event is created, so nothing is built or sent.
        eventLogger.value?.onEvent(Event.create("Did open book category").apply {
            setAttribute("BookCategory", category)
        })
    }
}
