/*
 * A single-method callback through which each reader event object is delivered.
 */
package fi.selbenix.editions

/**
 * Receives the analytics events of the e-paper reader.
 */
interface AnalyticsListener {
    fun onAnalyticsEvent(event: AnalyticsEvent)
}
