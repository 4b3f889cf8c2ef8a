/*
 * Shows a compact player bar inside the given view and keeps it in step with an AudiobookPlayer
 * through PlayerEventListener callbacks. Each state event records the player. PLAYING, PAUSED and
 * STOPPED make the bar visible, set the title, swap the play/pause icon when the state differs
 * from the previous one, and refresh the remaining-time text and progress bar. While PLAYING, the
 * refresh reposts itself on a Handler once per period; PAUSED, STOPPED, NONE and UNKNOWN cancel
 * that loop. Clicks on the bar, the play/pause button and the close button act on whichever player
 * the last event supplied.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.DurationFormatter
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.audiobooks.postDelayed
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.common.Guid
import fi.selbenix.common.Log

internal class MiniplayerController(private val view: View): PlayerEventListener {
    /**
     * Stays null until the first playback event, so the click handlers must cope with its absence.
     */
    private var audiobookPlayer: AudiobookPlayer? = null
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this controller, so
     * the refresh callbacks run on that thread.
     */
    private var progressUpdateHandler: Handler = Handler()
    /**
     * Compared against each incoming state, so the play/pause icon and close button are redrawn
     * only when the state actually changes.
     */
    private var lastState: PlayerEventListener.State? = null
    var onDidClickMiniplayer: ((Guid) -> Unit)? = null

    init {
        view.setOnClickListener { onDidClickMiniplayer() }
        view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause).setOnClickListener { onDidClickPlayPause() }
        view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).setOnClickListener { onDidClickClose() }
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        this.audiobookPlayer = audiobookPlayer
        val stateChanged = lastState != state
        lastState = state

        when (state) {
            // Only PLAYING starts the periodic refresh; PAUSED and STOPPED redraw once and cancel
            // any pending refresh.
            PlayerEventListener.State.PLAYING -> updateViews(state, stateChanged, true)
            PlayerEventListener.State.PAUSED -> updateViews(state, stateChanged, false)
            PlayerEventListener.State.STOPPED -> updateViews(state, stateChanged, false)
            // NONE hides the bar and stops refreshing, while UNKNOWN stops refreshing but leaves
            // the bar as it was.
            PlayerEventListener.State.NONE -> {
                progressUpdateHandler.removeCallbacksAndMessages(null)
                hideMiniplayer()
            }
            PlayerEventListener.State.UNKNOWN -> {
                Log.warn({ "Unknown state received" })
                progressUpdateHandler.removeCallbacksAndMessages(null)
            }
        }
    }

    private fun onDidClickMiniplayer() {
        Log.debug({ "" })

        // The callback fires only when a player is attached and reports a non-null guid; otherwise
        // the click does nothing.
        audiobookPlayer?.guid?.let { guid -> onDidClickMiniplayer?.invoke(guid) }
    }

    private fun onDidClickPlayPause() {
        Log.debug({ "" })

        audiobookPlayer?.let { audiobookPlayer ->
            if(audiobookPlayer.canStartPlaying){
                checkPosition(audiobookPlayer)
            }
            else{
                audiobookPlayer.togglePlay()
            }
        } ?: Log.warn({ "No audiobook player attached." })
    }

    private fun onDidClickClose() {
        Log.debug({ "" })

        // Hiding neither cancels a pending refresh nor touches the player; the next PLAYING,
        // PAUSED or STOPPED event shows the bar again through updateViews.
        hideMiniplayer()
    }

    private fun hideMiniplayer() {
        view.visibility = View.GONE
    }

    private fun updateViews(state: PlayerEventListener.State, updatePlayButton: Boolean, startProgressUpdate: Boolean) {
        view.visibility = View.VISIBLE
        view.bringToFront()

        view.findViewById<TextView>(R.id.booklibraryui_miniplayer_title).text = state.bookTitle

        if (updatePlayButton) {
            if (state == PlayerEventListener.State.PLAYING) {
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause).setImageResource(R.drawable.booklibraryui_miniplayer_pause_button)
                // The close button is hidden while playing, so the bar can be dismissed only when
                // playback is paused or stopped.
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).visibility = View.INVISIBLE
            } else {
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_play_pause).setImageResource(R.drawable.booklibraryui_miniplayer_play_button)
                view.findViewById<ImageView>(R.id.booklibraryui_miniplayer_close).visibility = View.VISIBLE
            }
        }

        updateProgress(startProgressUpdate)
    }

    private fun updateProgress(startProgressUpdate: Boolean) {
        // Without a player, every value falls back to 0, giving an empty bar and zero remaining
        // time.
        val remaining = audiobookPlayer?.remainingTocEntriesDuration ?: 0
        val position = audiobookPlayer?.positionInCurrentTocEntry ?: 0
        val duration = audiobookPlayer?.totalDuration ?: 0
        val current = audiobookPlayer?.previousTocEntriesDuration ?: 0

        // The label shows remainingTocEntriesDuration minus positionInCurrentTocEntry; for
        // example, 600 and 120 give 480, which is passed to DurationFormatter.formatSeconds.
        view.findViewById<TextView>(R.id.booklibraryui_miniplayer_remaining).text = DurationFormatter.formatSeconds(remaining - position)
        view.findViewById<ProgressBar>(R.id.booklibraryui_miniplayer_progress_bar).apply {
            // The bar spans totalDuration and fills to the earlier entries plus the current
            // position; with previousTocEntriesDuration 3000 and a position of 120, progress is
            // 3120.
            max = duration
            progress = current + position
        }

        // Clearing first keeps at most one pending refresh, so repeated PLAYING events don't stack
        // refresh loops, and a paused or stopped player keeps none.
        progressUpdateHandler.removeCallbacksAndMessages(null)
        if (startProgressUpdate) {
            // The reposted call passes true again, so the loop keeps running until a later
            // updateProgress(false) or a NONE or UNKNOWN event clears it.
            progressUpdateHandler.postDelayed(PROGRESS_UPDATE_PERIOD_MILLISECONDS) { updateProgress(startProgressUpdate) }
        }
    }

    private fun checkPosition(audiobookPlayer: AudiobookPlayer) {
        // ListeningPositionController needs both a set BookLibraryHolder.bookLibrary and an
        // Activity context; if either is missing, playback just toggles.
        BookLibraryHolder.bookLibrary?.let { bookLibrary ->
            val activity = view.context as? Activity
            if (activity != null) {
                val listeningPositionController = ListeningPositionController(bookLibrary)
                listeningPositionController.play(activity, audiobookPlayer)
            } else {
                audiobookPlayer.togglePlay()
            }
        }?: audiobookPlayer.togglePlay()
    }
}

/**
 * Delay between progress refreshes while playing.
 */
private const val PROGRESS_UPDATE_PERIOD_MILLISECONDS = 1000L
