/*
 * Turns player callbacks into analytics events sent through AdManager under "book". Book playback
 * is tracked per guid in bookStates: start records a start time, progress sends an audio/progress
 * event each time 29999 ms or more have passed and restarts the count, and end sends the rest and
 * drops the state. Track playback is tracked in trackStates, which sums played segments across
 * pauses and sends one song/played event once the sum reaches 29999 ms. Both kinds pass through
 * sendAnalyticsEvent, which merges extraAttributes into them.
 */
package fi.selbenix.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

internal class BillingAnalyticsLogger(
    private val adManager: AdManager
) : PlayerAnalyticsEventListener {
    /**
     * Copied into the parameters of every event as it is sent, so a key such as guid or seconds
     * here replaces the event's own value.
     */
    var extraAttributes: Map<String, Any?>? = null

    private val bookStates = mutableMapOf<Guid, State>()
    private val trackStates = mutableMapOf<Guid, State>()

    override fun onDidStartPlayback(guid: Guid, startTime: Int) {
        Log.verbose { "time: " + startTime + ", guid: " + guid }

        bookStates[guid] = State(startTime)
    }

    override fun onPlaybackDidProgress(guid: Guid, time: Int) {
        val state = bookStates[guid]
        // No state means playback never started or already ended, and the safe call makes a
        // missing state compare unequal to true.
        if (state?.hasStartTime != true) return

        val startTime = state.startTime
        val timePlayed = time - startTime
        // Example: start 1000 and time 31000 give 30000 played, which is sent, and the start moves
        // to 31000 so the next event counts from there.
        if (time >= startTime + 29999) {
            logProgressEvent(guid, timePlayed)
            state.startTime = time
        }
    }

    override fun onDidEndPlayback(guid: Guid, endTime: Int) {
        Log.verbose { "time: " + endTime + ", guid: " + guid }

        val state = bookStates[guid] ?: return
        // Sends only the time since the last progress event, then drops the state so later
        // progress for this guid is ignored.
        if (state.hasStartTime) {
            logProgressEvent(guid, endTime - state.startTime)
            state.startTime = -1
        }

        bookStates.remove(guid)
    }

    override fun onDidStartTrackPlayback(trackGuid: Guid, startTime: Int) {
        Log.debug { "track: " + trackGuid + ", start time: " + startTime }

        // Start time 0 begins a track afresh and discards every other track's state, so only one
        // track accumulates at a time.
        if (startTime == 0) {
            trackStates.clear()
            trackStates[trackGuid] = State(startTime, 0)
        } else {
            val state = trackStates[trackGuid]
            // A nonzero start only resumes a track begun at 0 and not yet counted as played.
            if (state == null) {
                Log.debug { "No existing state or track already played for track: $trackGuid" }
                return
            }
            state.startTime = startTime
        }
    }

    override fun onTrackPlaybackDidProgress(trackGuid: Guid, time: Int) {
        val state = trackStates[trackGuid]
        if (state?.hasStartTime != true) return

        // Adds the running segment to earlier ones without storing it; only end commits a segment.
        val timePlayed = state.timePlayed + (time - state.startTime)

        checkTrackTimePlayed(timePlayed, trackGuid)
    }

    override fun onDidEndTrackPlayback(trackGuid: Guid, endTime: Int) {
        Log.debug { "track: " + trackGuid + ", time: " + endTime }

        val state = trackStates[trackGuid]
        if (state?.hasStartTime != true) return

        // Example: 20000 from earlier plus 15000 now gives 35000, which reaches the threshold.
        state.timePlayed += endTime - state.startTime
        state.startTime = -1


        checkTrackTimePlayed(state.timePlayed, trackGuid)
    }

    private fun checkTrackTimePlayed(timePlayed: Int, trackGuid: Guid) {
        if (timePlayed < 29999) return

        logTrackPlayedEvent(trackGuid)
        // Removing the state lets the played event fire only once until the track starts again at
        // 0.
        trackStates.remove(trackGuid)
    }

    private fun logProgressEvent(guid: Guid, duration: Int) {
        // Spans of 500 ms or less are dropped; seconds are rounded, so 1499 ms sends 1 and 1500 ms
        // sends 2.
        if (duration <= 500) return

        Log.debug { "duration: " + duration.toFloat() / 1000 + " seconds" }

        val seconds = (duration.toFloat() / 1000).roundToInt()

        val namespace = JSONArray()

        namespace.put("audio")
        namespace.put("progress")

        val parameters = JSONObject().apply {
            put("guid", guid.toString())
            put("seconds", seconds)
        }

        sendAnalyticsEvent(parameters, namespace)
    }

    private fun logTrackPlayedEvent(guid: Guid) {
        Log.debug { "" }

        val namespace = JSONArray()

        namespace.put("song")
        namespace.put("played")

        val parameters = JSONObject().apply {
            put("guid", guid.toString())
        }

        sendAnalyticsEvent(parameters, namespace)
    }

    private fun sendAnalyticsEvent(parameters: JSONObject, namePath: JSONArray) {
        extraAttributes?.let { attributes ->
            attributes.keys.forEach { key ->
                parameters.put(key, attributes[key])
            }
        }

        adManager.addAnalyticsEvent("book", namePath, parameters)
    }
}
