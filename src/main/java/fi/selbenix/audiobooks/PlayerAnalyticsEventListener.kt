/*
 * PlayerAnalyticsEventReceiver calls this interface from broadcasts, and
 * PlayerAnalyticsEventMultiListener passes each of its calls on to several implementations of it.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Guid

/**
 * Listening events of the player, as PlayerAnalyticsEventBroadcaster sends them. Book events carry
 * the book's guid, track events the track's; every time is in milliseconds.
 */
interface PlayerAnalyticsEventListener {
    fun onDidStartPlayback(guid: Guid, startTime: Int)
    fun onPlaybackDidProgress(guid: Guid, time: Int)
    fun onDidEndPlayback(guid: Guid, endTime: Int)
    fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int)
    fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int)
    fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int)
}
