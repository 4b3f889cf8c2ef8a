/*
 * Adapts AudiobookPlayer.Listener callbacks to PlayerEventListener, forwarding only playback-state
 * changes and invalidation while ignoring metadata, sleep timer, TOC and presentation updates.
 * Each forwarded event pairs the player with a PlayerEventListener.State derived from the
 * PlaybackStateCompat and tagged with the current book title and any state context in its extras.
 */
package fi.selbenix.audiobooks

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

class AudiobookPlayerListener(
    private val audiobookPlayer: AudiobookPlayer,
    private val playerEventListener: PlayerEventListener
) : AudiobookPlayer.Listener {

    override fun onMetadataChanged(metadata: MediaMetadataCompat?) = Unit

    override fun onSleepTimerUpdated(timeRemainingMillis: Long?) = Unit

    override fun onTocUpdated(toc: Toc) = Unit

    override fun onTocEntry(tocEntry: TocEntry?) = Unit

    override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, state(playbackState))
    }

    override fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata) = Unit

    override fun onPlayerInvalidated() {
        // An invalidated player is sent as bare NONE, with no title or context attached.
        playerEventListener.onPlaybackStateChanged(audiobookPlayer, PlayerEventListener.State.NONE)
    }

    private fun state(playbackState: PlaybackStateCompat?): PlayerEventListener.State {
        // Falls back to an empty title while the player has no presentation metadata.
        val bookTitle = audiobookPlayer.presentationMetadata?.info?.title ?: ""
        val extras = if (playbackState != null) playbackState?.extras else null
        // A null playbackState or missing extras leaves the context null.
        val stateContext = if (extras != null) extras?.getParcelable<AudiobookPlayerStateContext>(AudiobookPlayerService.STATE_CONTEXT_EXTRA) else null
        // A pending track change or book completion overrides the raw state, e.g. PLAYING with
        // TRACK_WILL_CHANGE in its extras is sent as STOPPED with that context.
        if (stateContext === AudiobookPlayerStateContext.TRACK_WILL_CHANGE || stateContext === AudiobookPlayerStateContext.BOOK_WILL_COMPLETE) {
            return PlayerEventListener.State.STOPPED.with(bookTitle, stateContext!!)
        }

        // Unlisted states such as buffering, and a null playbackState, become UNKNOWN.
        val state = when (if (playbackState != null) playbackState?.state else null) {
            PlaybackStateCompat.STATE_NONE -> PlayerEventListener.State.NONE
            PlaybackStateCompat.STATE_PAUSED -> PlayerEventListener.State.PAUSED
            PlaybackStateCompat.STATE_PLAYING -> PlayerEventListener.State.PLAYING
            PlaybackStateCompat.STATE_STOPPED -> PlayerEventListener.State.STOPPED
            else -> PlayerEventListener.State.UNKNOWN
        }

        return state.with(bookTitle, stateContext)
    }
}
