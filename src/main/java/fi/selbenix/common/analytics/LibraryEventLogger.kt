/*
 * Contract for analytics: events, plus the start and end of a session.
 */
package fi.selbenix.common.analytics

interface LibraryEventLogger {
    fun onEvent(event: Event)
    fun startSession()
    fun endSession()
}
