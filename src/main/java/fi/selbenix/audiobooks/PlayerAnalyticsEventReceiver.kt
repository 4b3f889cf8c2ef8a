/*
 * Turns local broadcasts whose actions start with PREFIX into PlayerAnalyticsEventListener calls.
 * The constructor registers one receiver for six action names with LocalBroadcastManager. For each
 * broadcast, the action's suffix selects the callback and decides whether the guid is read from
 * the book extra or the track extra, and the position extra becomes the time. The guid is parsed
 * on the broadcast's thread, and only the listener call is posted.
 */
package fi.selbenix.audiobooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.concurrent.Executor

/**
 * Receives the broadcasts of PlayerAnalyticsEventBroadcaster and calls the listener with them on
 * mainThreadExecutor. Track events need the trackGuid extra; an event without a valid guid is
 * dropped.
 */
class PlayerAnalyticsEventReceiver(
    context: Context,
    private val mainThreadExecutor: Executor,
    private val listener: PlayerAnalyticsEventListener
) {
    /**
     * Action names and extra keys all start with PREFIX, which onReceive strips off to get the
     * event name.
     */
    private companion object {
        const val PREFIX = "fi.selbenix.audiobooks.PlayerAnalyticsEventReceiver."
        const val EXTRA_GUID = PREFIX + "guid"
        const val EXTRA_TRACK_GUID = PREFIX + "trackGuid"
        const val EXTRA_POSITION = PREFIX + "position"
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val event = intent.action?.removePrefix(PREFIX) ?: return
            // Every track event name starts with "track", which selects the extra to read. For
            // example, "trackPlaybackEndedEvent" reads EXTRA_TRACK_GUID, while
            // "playbackEndedEvent" reads EXTRA_GUID.
            val isTrackEvent = event.startsWith("track")
            val guidString = intent.getStringExtra(if (isTrackEvent) EXTRA_TRACK_GUID else EXTRA_GUID)
            // A missing guid extra is logged and the event is dropped before anything is posted.
            val guid = guidString?.let { Guid.newGuid(it) } ?: run {
                Log.warn("No guid in analytics event $event")
                return
            }
            // A missing position extra is read as 0.
            val position = intent.getIntExtra(EXTRA_POSITION, 0)
            mainThreadExecutor.execute {
                // An event name that matches none of these branches makes no call.
                when (event) {
                    "playbackStartedEvent" -> listener.onDidStartPlayback(guid, position)
                    "playbackProgressEvent" -> listener.onPlaybackDidProgress(guid, position)
                    "playbackEndedEvent" -> listener.onDidEndPlayback(guid, position)
                    "trackPlaybackStartedEvent" -> listener.onDidStartTrackPlayback(guid, position)
                    "trackPlaybackProgressEvent" -> listener.onTrackPlaybackDidProgress(guid, position)
                    "trackPlaybackEndedEvent" -> listener.onDidEndTrackPlayback(guid, position)
                }
            }
        }
    }

    init {
        val filter = IntentFilter()
        listOf(
            "playbackStartedEvent", "playbackProgressEvent", "playbackEndedEvent",
            "trackPlaybackStartedEvent", "trackPlaybackProgressEvent", "trackPlaybackEndedEvent"
        ).forEach { filter.addAction(PREFIX + it) }
        // The filter holds only these six actions, so onReceive sees no other prefixed names.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    }
}
