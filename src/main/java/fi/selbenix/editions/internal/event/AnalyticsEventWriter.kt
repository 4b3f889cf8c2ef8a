/*
 * Process-wide gate in front of one EventWriter; configure sets the switch and the writer
 * together.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event

/**
 * Where the reader writes its analytics events; they reach the writer only while enabled.
 */
object AnalyticsEventWriter {
    private var enabled = false
    private var writer: EventWriter? = null

    fun configure(enabled: Boolean, writer: EventWriter) {
        this.enabled = enabled
        this.writer = writer
    }

    fun write(event: Event) {
        // Events written before configure, or while disabled, are dropped rather than kept.
        if (enabled) {
            writer?.write(event)
        }
    }
}
