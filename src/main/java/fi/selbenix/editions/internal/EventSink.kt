/*
 * Passes internal analytics events on to the public listener, keeping only events whose name
 * equals the id of an AnalyticsEventId.
 */
package fi.selbenix.editions.internal

import androidx.collection.SimpleArrayMap
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.internal.event.EventWriter

internal class EventSink(private val analyticsListener: AnalyticsListener) : EventWriter {

    override fun write(event: Event) {
        val editionsEventId = AnalyticsEventId.values().find { it.id == event.name } ?: return

        // Missing attributes become an empty map, so the event is still forwarded with no
        // attributes.
        val eventAttributes = event.attributes ?: SimpleArrayMap()
        val attributes = mutableMapOf<String, String>().apply {
            for (i in 0 until eventAttributes.size()) {
                // Null values are dropped and the rest are turned into strings, so an Int 3
                // arrives as "3".
                eventAttributes.valueAt(i)?.also {
                    put(eventAttributes.keyAt(i), it.toString())
                }
            }
        }

        analyticsListener.onAnalyticsEvent(AnalyticsEvent(editionsEventId, attributes, event.activity))
    }
}
