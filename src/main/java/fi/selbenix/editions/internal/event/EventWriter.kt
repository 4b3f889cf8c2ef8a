/*
 * Sink that AnalyticsEventWriter forwards events to while it is enabled.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

/**
 * Takes the reader's analytics events.
 */
interface EventWriter {
    fun write(event: Event)
}
