/*
 * Turns the reading events of edition books into analytics, using state held in this singleton
 * object. onDidOpenEdition must run first: it sets the one active book and gives it a fresh page
 * State keyed by its GUID. onAnalyticsEvent then drops any event whose IssueGuid differs from that
 * book's editions UUID. Each page navigation is logged to the book event logger, and a move of
 * exactly one page forward within the same page count is also sent to the ad manager as a page
 * display. Destroying the reading activity logs the end and clears the active book and its state.
 */
package fi.selbenix.booklibraryui.analytics

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.tryCatch
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import org.json.JSONArray
import org.json.JSONObject

object EditionsEventLogger : AnalyticsListener {

    /**
     * -1 marks an unknown value, and hasCurrentPage is true only when both the page number and the
     * page count are known.
     */
    data class State(var currentPageNumber: Int = -1, var currentPageCount: Int = -1) {
        val hasCurrentPage: Boolean
            get() = currentPageNumber != -1 && currentPageCount != -1
    }

    private val bookEventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = Provider.bookEventLogger

    private var adManager: AdManager? = null

    private val states: MutableMap<Guid, State> = mutableMapOf()

    /**
     * Copied into every page-display payload after "guid" and "pages", so a key with either name
     * replaces that value.
     */
    var extraAttributes: Map<String, Any>? = null

    fun setAdManager(adManager: AdManager) {
        this.adManager = adManager
    }

    private var activeBook: BookLibraryEntry? = null

    internal fun onDidOpenEdition(bookLibraryEntry: BookLibraryEntry) {
        if (!bookLibraryEntry.remoteBook.hasEdition) {
            Log.warn { "Book does not contain edition." }
            return
        }
        activeBook = bookLibraryEntry
        // Replaces any earlier State for the same GUID, so reopening a book restarts page
        // tracking.
        states[bookLibraryEntry.guid] = State()

        logger { it.logEvent("Did start reading book", bookLibraryEntry.guid, BookType.EDITION) }
    }

    override fun onAnalyticsEvent(event: AnalyticsEvent) {
        val activeBook = this.activeBook ?: run {
            Log.warn { "Event for book that's not active: $event" }
            return
        }

        val bookApiGuid = event.parameters["IssueGuid"] ?: run {
            Log.warn { "No UUID found in event: $event" }
            return
        }
        val expectedEditionsUuid = activeBook.remoteBook.editionsUuid?.toString() ?: run {
            Log.warn { "No edition UUID found in book: ${activeBook.remoteBook}" }
            return
        }
        if (bookApiGuid != expectedEditionsUuid) {
            Log.warn { "UUIDs don't match. Got '$bookApiGuid', expected '$expectedEditionsUuid" }
            return
        }

        when (event.name) {
            AnalyticsEventId.EVENT_DID_NAVIGATE_TO_PAGE -> {
                val pageNumber = event.parameters["IssuePageNumber"] ?: run {
                    Log.warn { "Page number not received: $event" }
                    return
                }

                val pageCount = event.parameters["IssuePageCount"] ?: run {
                    Log.warn { "Page count not received: $event" }
                    return
                }

                // Logged before the state lookup, so a navigation is reported even when the
                // display check below cannot run.
                logger {
                    it.logEvent("Did change book page", activeBook.guid, BookType.EDITION,
                                mapOf("BookCurrentPage" to pageNumber, "BookTotalPages" to pageCount))
                }

                val state = states[activeBook.guid] ?: run {
                    val errorMessage = "No state available for GUID on navigation event: ${activeBook.guid}"
                    Log.warn(errorMessage)
                    RichieErrorReporting.sendErrorReport(errorMessage)
                    return
                }

                // Text that does not parse becomes -1, so hasCurrentPage is false on the next
                // event and that navigation can't count as a display. Example: with state 4 of 20,
                // "5" of "20" logs a display, while "7" of "20" logs none and only moves the state
                // to 7.
                val newPageNumber = tryCatch { pageNumber.toInt() } ?: -1
                val newPageCount = tryCatch { pageCount.toInt() } ?: -1
                if (
                    state.hasCurrentPage &&
                    state.currentPageCount == newPageCount &&
                    state.currentPageNumber + 1 == newPageNumber
                ) {
                    logPageDisplayEvent(activeBook, newPageCount)
                }

                state.currentPageNumber = newPageNumber
                state.currentPageCount = newPageCount
            }
            AnalyticsEventId.EVENT_DID_DESTROY_READING_ACTIVITY -> {
                logger {
                    it.logEvent("Did end reading book", activeBook.guid, BookType.EDITION)
                }
                this.activeBook = null
                // The local activeBook still holds the entry after the field is cleared, so its
                // GUID still finds the state to remove.
                states.remove(activeBook.guid)
            }
            else -> {
                Log.verbose { "Unhandled event: $event" }
            }
        }
    }

    // region Helpers

    /**
     * Runs the completion with the book event logger, if one is available.
     */
    private fun logger(loggerCompletion: (BookEventLogger) -> Unit) {
        // The completion runs inside get's callback and is skipped when the Optional holds no
        // logger.
        bookEventLogger.get { result ->
            result.value?.let {
                loggerCompletion(it)
            }
        }
    }

    private fun logPageDisplayEvent(book: BookLibraryEntry, pageCount: Int) {
        // Without an ad manager, nothing is sent and only a warning is logged.
        adManager?.let {
            try {
                val jsonTags = JSONArray()
                jsonTags.put("edition")
                jsonTags.put("page")
                jsonTags.put("display")
                val jsonData = JSONObject()
                jsonData.put("guid", book.guid.toString())
                jsonData.put("pages", pageCount)
                extraAttributes?.let { attributes ->
                    for (key in attributes.keys) {
                        jsonData.put(key, attributes[key])
                    }
                }
                // Any exception from building or sending the event is logged and reported but not
                // rethrown, so event handling goes on.
                it.addAnalyticsEvent("book", jsonTags, jsonData)
            } catch (e: Exception) {
                val errorMessage = "Cannot log page display event"
                Log.error(errorMessage, e)
                RichieErrorReporting.sendErrorReport(e)
            }
        } ?: Log.warn { "Ad manager not set." }
    }

    // endregion
}
