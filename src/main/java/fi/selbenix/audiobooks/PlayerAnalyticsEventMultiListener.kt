/*
 * Relays each analytics event to an ordered list of listeners. It keeps every
 * BillingAnalyticsLogger among them on the current extra-attributes map, whether that logger was
 * added before or after the map was set.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Guid

/**
 * Passes every event on to each added listener. The extra attributes are handed to the
 * BillingAnalyticsLoggers among them, which add them to the events they send.
 */
class PlayerAnalyticsEventMultiListener : PlayerAnalyticsEventListener {
    /**
     * Kept free of duplicates, so each listener gets every event once, in the order the listeners
     * were added.
     */
    private val listeners = mutableListOf<PlayerAnalyticsEventListener>()

    var analyticsExtraAttributes: Map<String, Any>? = null
        set(value) {
            // Setting the map, null included, pushes it to every current listener, and addListener
            // gives it to later ones, so all loggers hold the latest value.
            field = value
            listeners.forEach { setExtraAttributes(it) }
        }

    fun addListener(listener: PlayerAnalyticsEventListener) {
        // Adding the same listener twice is ignored, which also keeps it from receiving each event
        // twice.
        if (listeners.contains(listener)) {
            return
        }
        listeners.add(listener)
        setExtraAttributes(listener)
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    fun removeListener(listener: PlayerAnalyticsEventListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners that are not a BillingAnalyticsLogger are left untouched.
     */
    private fun setExtraAttributes(listener: PlayerAnalyticsEventListener) {
        (listener as? BillingAnalyticsLogger)?.extraAttributes = analyticsExtraAttributes
    }

    // A listener may remove itself from within a callback, so each call goes over a copy.
    private fun forEachListener(call: (PlayerAnalyticsEventListener) -> Unit) = listeners.toList().forEach(call)

    /**
     * The other listeners still get an event while one of them removes itself during delivery,
     * because delivery runs over a copy.
     */
    override fun onDidStartPlayback(guid: Guid, startTime: Int) = forEachListener { it.onDidStartPlayback(guid, startTime) }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) = forEachListener { it.onPlaybackDidProgress(guid, time) }

    override fun onDidEndPlayback(guid: Guid, endTime: Int) = forEachListener { it.onDidEndPlayback(guid, endTime) }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) =
        forEachListener { it.onDidStartTrackPlayback(trackGuid, startTime) }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) =
        forEachListener { it.onTrackPlaybackDidProgress(trackGuid, time) }

    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) =
        forEachListener { it.onDidEndTrackPlayback(trackGuid, endTime) }
}
