/*
 * Keeps, per book guid, a set of PositionUpdate listeners and pushes each one the position marker
 * and player position that the library fetches. When a player reports PLAYING, the update
 * reschedules itself on a Handler every 5 seconds. Ticks from that timer reach only listeners with
 * continuousUpdates set. Any other state cancels the timer and sends one final update.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Handler
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.audiobooks.Position
import fi.selbenix.audiobooks.postDelayed
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

class BookPositions(private val bookLibrary: BookLibrary) : PlayerEventListener {
    /**
     * A guid's set is created on first register and stays in the map after its last listener is
     * removed.
     */
    private val updateListeners = mutableMapOf<Guid, MutableSet<PositionUpdate>>()
    private val progressUpdateHandler = Handler()

    fun register(guid: Guid, positionUpdate: PositionUpdate) {
        val listeners = if (updateListeners.containsKey(guid)) {
            updateListeners[guid]!!
        } else {
            mutableSetOf<PositionUpdate>().also { updateListeners[guid] = it }
        }
        // Because this is a set, registering an equal PositionUpdate again leaves a single entry.
        listeners.add(positionUpdate)
        Log.verbose { "Listeners for guid '$guid': ${listeners.size}" }
    }

    fun unregister(guid: Guid, positionUpdate: PositionUpdate) {
        updateListeners[guid]?.also { listeners ->
            listeners.remove(positionUpdate)
            Log.verbose { "Listeners for guid '$guid': ${listeners.size}" }
        }
    }

    /**
     * A one-shot refresh that is never repeated and reaches every listener, whatever its
     * continuousUpdates value.
     */
    fun requestUpdate(guid: Guid) {
        sendUpdate(guid, false, false)
    }

    /**
     * This path skips the registered listeners and hands the library's batch results straight to
     * the caller.
     */
    fun requestUpdate(guids: List<Guid>, callback: (Map<Guid, PositionMarker>, Map<Guid, Position>) -> Unit) {
        Log.verbose { "Sending update for multiple guids, count: ${guids.size}" }
        bookLibrary.positions(guids, callback)
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        val shouldRepeat = state == PlayerEventListener.State.PLAYING
        if (!shouldRepeat) {
            // Cancels the pending tick before the last update is sent, so a paused or stopped book
            // stops polling.
            progressUpdateHandler.removeCallbacksAndMessages(null)
        }
        sendUpdate(audiobookPlayer.guid, shouldRepeat, false)
    }

    private fun sendUpdate(guid: Guid, shouldRepeat: Boolean, fromTimer: Boolean) {
        Log.verbose { "Sending update for guid: $guid" }
        // With no listeners for the guid the library lookup is skipped, but the timer below still
        // reschedules.
        updateListeners[guid]?.also { listeners ->
            bookLibrary.positions(guid) { marker, position ->
                // Copy set as the set might be modified synchronously while iterating
                listeners.toSet().forEach {
                    // Timer ticks skip listeners that did not ask for continuous updates.
                    if (!fromTimer || it.continuousUpdates) {
                        it.callback(guid, marker, position)
                    }
                }
            }
        }
        if (shouldRepeat) {
            // Clearing first keeps at most one pending tick, so repeated PLAYING events do not
            // stack timers. The handler is shared, so scheduling one guid drops the pending tick
            // of another.
            progressUpdateHandler.removeCallbacksAndMessages(null)
            progressUpdateHandler.postDelayed(5000L) {
                sendUpdate(guid, shouldRepeat, true)
            }
        }
    }
}
