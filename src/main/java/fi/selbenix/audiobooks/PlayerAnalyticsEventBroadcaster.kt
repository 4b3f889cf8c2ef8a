/*
 * Reports playback of one album, identified by guidString, as in-process broadcasts through
 * LocalBroadcastManager. Album-level methods send start, progress and end events without a track
 * guid, and track-level methods add the track's guid. All of them funnel into sendBroadcast, which
 * packs the album guid, the optional track guid and the time into intent extras under the event's
 * action name. Progress is logged at verbose level, and start and end at debug.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log

/**
 * Takes the LocalBroadcastManager once at construction, so one instance serves every event for its
 * album.
 */
class PlayerAnalyticsEventBroadcaster(context: Context, private val guidString: String) {
    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

    fun sendPlaybackStarted(startTime: Int) {
        Log.debug { "Start time: ${startTime}" }
        sendBroadcast(
            startTime,
            trackGuid = null,
            action = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackStartedEvent"
        )
    }

    fun sendPlaybackProgress(position: Int) {
        Log.verbose { "Position: ${position}" }
        sendBroadcast(
            position,
            trackGuid = null,
            action = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackProgressEvent"
        )
    }

    fun sendPlaybackEnded(endTime: Int) {
        Log.debug { "End time: ${endTime}" }
        sendBroadcast(
            endTime,
            trackGuid = null,
            action = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.playbackEndedEvent"
        )
    }

    /**
     * Track events need a track guid; when it is null the event is not sent at all, and only a
     * warning naming the album is logged.
     */
    fun sendTrackPlaybackStarted(trackGuid: String?, startTime: Int) {
        if (trackGuid == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.debug { "Start time: ${startTime}" }
        sendBroadcast(startTime, trackGuid, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackStartedEvent")
    }

    fun sendTrackPlaybackProgress(trackGuid: String?, position: Int) {
        if (trackGuid == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.verbose { "Position: ${position}" }
        sendBroadcast(position, trackGuid, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackProgressEvent")
    }

    fun sendTrackPlaybackEnded(trackGuid: String?, endTime: Int) {
        if (trackGuid == null) {
            Log.warn { "No track GUID for album: $guidString" }
            return
        }
        Log.debug { "End time: ${endTime}" }
        sendBroadcast(endTime, trackGuid, "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackPlaybackEndedEvent")
    }

    /**
     * The time goes into the same position extra whether it is a start time, a progress position
     * or an end time, so receivers tell these apart by the intent action alone.
     */
    private fun sendBroadcast(time: Int, trackGuid: String?, action: String) {
        val intent = Intent(action)
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.guid", guidString)
        if (trackGuid != null) {
            intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.trackGuid", trackGuid)
        }
        intent.putExtra("fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver.position", time)
        localBroadcastManager.sendBroadcast(intent)
    }
}
