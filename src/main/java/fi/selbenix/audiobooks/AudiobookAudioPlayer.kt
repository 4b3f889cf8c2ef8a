/*
 * Plays audiobook entries from a table of contents through Android MediaPlayer, one player at a
 * time. Each player is held as a SingleSubject that resolves with a wrapper once preparation
 * finishes, and every control call is chained onto that subject. prepareTocEntry is the only place
 * that tears down the old player, tells the broadcaster the previous entry ended, and builds a new
 * one for on-disk or streamed audio. The completion, info, prepared and error callbacks share
 * currentTocEntry, toc, waitingTocEntry, isBuffering and lastPlaybackState, and use them to
 * advance entries, retry a suspect stream, restore position after errors and wait for an entry
 * that is not yet playable. Completion and track changes do nothing until a TOC has been given
 * through prepareAudiobook or updateToc.
 */
package fi.selbenix.audiobooks

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.media.session.PlaybackState
import android.os.Build
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.success
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import kotlin.math.abs

/**
 * Used as the stored speed until prepareAudiobook or setPlaybackSpeed replaces it.
 */
private const val DEFAULT_PLAYBACK_SPEED = 1.0f
/**
 * Largest gap in milliseconds allowed between an entry's expected duration and the duration the
 * player reports before a completion counts as a broken stream. For example, 300 s expected is
 * 300000 ms, so a reported 298500 ms (a gap of 1500) triggers a retry, while 299500 ms does not.
 */
private const val TIME_CHANGE_TOLERANCE = 1000

/**
 * This class plays audiobooks
 */
@Suppress("TooManyFunctions")
public class AudiobookAudioPlayer(
    private val tocEntryPlaybackBroadcaster: TocEntryPlaybackBroadcaster,
    skipDurationSeconds: Int,
) {

    /**
     * An information object for passing the state of the current playback
     */
    public data class PlaybackStateInfo(
        /**
         * The current track number
         */
        val currentTocEntryIndex: Long,
        /**
         * The current playback position in milliseconds
         */
        val position: Int,
        /**
         * The total duration of the track in milliseconds
         */
        val duration: Int,
        /**
         * The currently reported state of the playback
         */
        val state: Int,
        val speed: Float,
        val guid: Guid?,
    )

    public interface Listener {
        /**
         * The TOC update contained a playable version of a TOC entry that was waiting for the next audio
         * file to be downloaded, and playback of it was started
         */
        fun onDidGetNextTrack()

        /**
         * Called when the media player reported an error and was reset to the last known position
         */
        fun onDidResetDueToError(e: Exception, lastPlaybackState: PlaybackStateInfo?)

        /**
         * Called when media playback for a single TOC entry has completed
         */
        fun onTrackDidComplete(nextTocEntry: TocEntry)

        /**
         * Called with the current state of playback
         */
        fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo)

        /**
         * The current TOC entry playback is about to end
        */
        fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo)

        /**
         * Called before the player is stopped at the end of the book
         */
        fun onBookWillComplete()

        /**
         * Called when media playback for a book has completed
         */
        fun onBookDidComplete()

        /**
         * Called if the playback of a track cannot continue because the next audio file is not yet playable
         */
        fun onWaitingForNextTrack()

        /**
         * Called when the media player has finished buffering
         */
        fun onDidEndBuffering()

        /**
         * Called when playback was paused because it stopped to wait for a buffer
         */
        fun onDidStartBuffering()
    }

    /**
     * Receives every playback event; callbacks are skipped while it is null.
     */
    public var listener: Listener? = null

    /**
     * Converted from seconds to milliseconds to match MediaPlayer positions, so 15 s becomes 15000
     * ms.
     */
    private val skipDuration = skipDurationSeconds * 1000
    /**
     * Entry loaded into the current player; prepareTocEntry sets it, and updateToc replaces it
     * with a newer version of the same entry.
     */
    private var currentTocEntry: TocEntry? = null
    private var toc: Toc? = null
    /**
     * Snapshot from the latest successful getPlaybackStateInfo, read by errorCallback to restore
     * the position.
     */
    private var lastPlaybackState: PlaybackStateInfo? = null
    /**
     * Null before the first prepare and after release or an error. Otherwise it resolves with a
     * wrapper when the player is prepared, or is failed if setup threw.
     */
    private var mediaPlayer: SingleSubject<MediaPlayerWrapper>? = null
    /**
     * The player last made by prepareTocEntry, which has no wrapper until it is prepared.
     */
    private var preparingMediaPlayer: MediaPlayer? = null
    /**
     * Entry that could not be played yet; updateToc starts it once a TOC arrives with a playable
     * version. An explicit play, seek, skip or track change clears it, so it won't start later on
     * its own.
     */
    private var waitingTocEntry: TocEntry? = null
    /**
     * Set from buffering info events and reset on each prepare, so a stale flag does not mask the
     * new player's state.
     */
    private var isBuffering: Boolean = false
    /**
     * Kept apart from the player so play can reapply it to each freshly prepared player.
     */
    private var playbackSpeed = DEFAULT_PLAYBACK_SPEED

    @Suppress("TooGenericExceptionCaught")
    private val onCompletionListener = object : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer) {
            // Without a TOC or a current entry there is nothing to advance to, so the completion
            // is ignored.
            val toc = this@AudiobookAudioPlayer.toc ?: return
            val currentTocEntry = currentTocEntry ?: return
            val nextTocEntry = toc.nextTocEntry(currentTocEntry)
            val listener = listener

            Log.debug { "Current TOC entry: $currentTocEntry" }
            Log.debug { "Next TOC entry: $nextTocEntry" }
            Log.debug { "Media player duration of current entry (milliseconds): ${player.duration}" }

            // TocEntry.duration is in seconds. A missing duration becomes 0, which turns off the
            // streaming check below.
            val expectedDuration = currentTocEntry.duration?.let { it * 1000 } ?: 0
            Log.debug { "Expected duration (milliseconds): $expectedDuration" }
            Log.debug { "Current position (milliseconds): ${player.currentPosition}" }

            val probableStreamingError = if (expectedDuration > 0) {
                try {
                    // If reading the duration throws, the completion is treated as a streaming
                    // error and the entry is retried.
                    abs(expectedDuration - player.duration) > TIME_CHANGE_TOLERANCE
                } catch (e: Exception) {
                    Log.error(e)
                    true
                }
            } else {
                false
            }

            // Detached so this finished player cannot report completion again while the next one
            // is being set up.
            player.setOnCompletionListener(null)

            if (probableStreamingError) {
                Log.debug { "Probable streaming error, retrying" }

                // Position where the stream stopped early, or 0 if it can't be read, so the retry
                // resumes there instead of at the start.
                val streamingPause = try {
                    player.currentPosition.toLong()
                } catch (e: Exception) {
                    0L
                }

                // Re-preparing replaces the player; the seek, play and state report then run on
                // the new one.
                prepareTocEntry(currentTocEntry).success { mediaPlayerWrapper ->
                    seekTo(streamingPause)?.success { play()?.success { sendPlaybackStateInfo() } }
                }
            } else if (nextTocEntry != null) {
                Log.debug { "Playing next entry" }
                // The state is captured before playFromTocEntry replaces the player, so
                // onTrackWillComplete sees the finished entry's numbers.
                getPlaybackStateInfo().success { stateInfo ->
                    listener?.onTrackWillComplete(stateInfo)
                    // always reports the completed track whether or not the next entry could
                    // start, including when it is unplayable and goes into waiting.
                    playFromTocEntry(nextTocEntry).always { success, error ->
                        listener?.onTrackDidComplete(nextTocEntry)
                    }
                }
            } else {
                Log.debug { "Book completed" }
                listener?.onBookWillComplete()
                // Stopping first lets the broadcaster hear that the last entry ended. The first
                // entry is then loaded without playing, so the book is ready to restart.
                stop()
                prepareTocEntry(toc.entries[0]).success {
                    listener?.onBookDidComplete()
                }
            }
        }
    }
    private val bufferingUpdateListener = object : MediaPlayer.OnBufferingUpdateListener {
        override fun onBufferingUpdate(player: MediaPlayer?, percentage: Int) {
            Log.debug { "Buffered: $percentage%" }
        }
    }
    private val infoListener = object : MediaPlayer.OnInfoListener {
        override fun onInfo(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
            // Only buffering start and end are handled; other codes are ignored.
            when (what) {
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                    Log.debug { "Buffering start" }
                    isBuffering = true
                    listener?.onDidStartBuffering()
                }
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                    Log.debug { "Buffering end" }
                    isBuffering = false
                    listener?.onDidEndBuffering()
                }
            }
            // Returning false reports the info as not handled.
            return false
        }
    }
    /**
     * Given to each MediaPlayerWrapper. On an error it drops the broken subject and rebuilds the
     * same entry at the last known position.
     */
    private val errorCallback = { error: Exception ->
        mediaPlayer = null
        val currentTocEntry = currentTocEntry
        val position = if (currentTocEntry != null &&
            (lastPlaybackState?.currentTocEntryIndex?.toInt()) == currentTocEntry.index
        ) {
            // The saved position is reused only if the last snapshot belongs to this entry. For
            // example, a snapshot of index 3 at 42000 ms resumes at 42000 ms, while a snapshot of
            // index 2 resumes at 0.
            lastPlaybackState?.position ?: 0
        } else {
            0
        }

        if (currentTocEntry != null) {
            // The listener gets the snapshot taken before the reset. The entry is then prepared
            // and seeked but not started.
            listener?.onDidResetDueToError(error, lastPlaybackState)
            prepareTocEntry(currentTocEntry).success {
                seekTo(position.toLong())?.success { sendPlaybackStateInfo() }
            }
        }
    }
    private val onPreparedListener = object : MediaPlayer.OnPreparedListener {
        override fun onPrepared(player: MediaPlayer) {
            Log.debug { "Media player prepared" }
            // Resolves the subject that prepareTocEntry returned for this player.
            mediaPlayer?.onSuccess(MediaPlayerWrapper(player, errorCallback))
        }
    }

    /**
     * Returns a Single that fails at once when no player subject exists. Otherwise it resolves
     * with a snapshot built from the prepared wrapper, which is also stored as lastPlaybackState.
     */
    public fun getPlaybackStateInfo(): Single<PlaybackStateInfo> {
        val single: SingleSubject<PlaybackStateInfo> = SingleSubject.create()
        mediaPlayer?.success { mediaPlayerWrapper ->
            val currentId = currentTocEntry?.index ?: -1
            val playbackPosition = mediaPlayerWrapper.currentPosition
            val duration = mediaPlayerWrapper.duration

            // Order matters: buffering wins over playing, and a player that is not playing counts
            // as stopped at position 0 and as paused anywhere else.
            val playbackState = when {
                isBuffering -> PlaybackState.STATE_BUFFERING
                mediaPlayerWrapper.isPlaying -> PlaybackState.STATE_PLAYING
                mediaPlayerWrapper.currentPosition == 0 -> PlaybackState.STATE_STOPPED
                else -> PlaybackState.STATE_PAUSED
            }

            // Speed is reported as 0 whenever playback is not running. Before API 23 the speed is
            // not read from the player, and the provider's default is used instead.
            val speed = when {
                !mediaPlayerWrapper.isPlaying -> 0.0f
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> PlaybackSpeedProvider.default.floatValue
                else -> mediaPlayerWrapper.playbackParams?.speed ?: 0.0f
            }

            // Null when the entry has no guid string.
            val guid = currentTocEntry?.guidString?.let { Guid.newGuid(it) }

            val stateInfo =
                PlaybackStateInfo(
                    currentId.toLong(),
                    playbackPosition,
                    duration,
                    playbackState,
                    speed,
                    guid,
                )
            lastPlaybackState = stateInfo
            single.onSuccess(stateInfo)
        } ?: run {
            Log.debug { "Media player not set" }
            single.onError(Exception())
        }
        return single
    }

    /**
     * Below API 23 this returns a failed Single and does not store the speed. Otherwise the speed
     * is stored even when there is no player, and in that case null is returned.
     */
    public fun setPlaybackSpeed(speed: Float): Single<Unit>? {
        Log.debug { "$speed" }
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            errorSingle()
        } else {
            playbackSpeed = speed
            mediaPlayer?.success { mediaPlayerWrapper ->
                mediaPlayerWrapper.playbackParams = PlaybackParams().setSpeed(speed)
            }?.map { }
        }
    }

    public fun release() {
        Log.debug { "" }
        // A player still preparing has no wrapper to release yet, so it is released by itself.
        mediaPlayer?.let { if (!it.isCompleted) preparingMediaPlayer?.release() }
        // The prepared wrapper, if any, is released, and the subject is dropped so later control
        // calls return null.
        mediaPlayer?.success { it.release() }
        mediaPlayer = null
    }

    /**
     * Prepares the TOC entry at [trackNumber] and seeks to [trackPosition] without starting playback
     */
    public fun prepareAudiobook(
        toc: Toc,
        trackNumber: Int,
        trackPosition: Long,
        playbackSpeed: Float
    ): Single<Unit> {
        Log.debug { "" }
        // The TOC and speed are stored before preparing, because completion handling and play read
        // them.
        this.toc = toc
        this.playbackSpeed = playbackSpeed

        // trackNumber must be a valid index into toc.entries; an out-of-range value throws instead
        // of failing the Single.
        return prepareTocEntry(toc.entries[trackNumber]).success {
            seekTo(trackPosition)
        }.map { }
    }

    /**
     * Clears any waiting entry and reapplies the stored speed after starting, because a new player
     * starts at its own speed.
     */
    public fun play(): Single<Unit>? {
        Log.debug { "" }
        waitingTocEntry = null
        return mediaPlayer?.success {
            it.start()
            setPlaybackSpeed(playbackSpeed)
        }?.map { }
    }

    /**
     * Returns a failed Single when there is no TOC, the index is out of range or the entry is
     * unplayable. Otherwise the current entry is stopped and the chosen one is played.
     */
    public fun changeToTrack(index: Int): Single<Unit> {
        Log.debug { "" }
        waitingTocEntry = null
        return toc?.entries?.getOrNull(index)
            ?.let { entry ->
                if (!entry.isPlayable) {
                    Log.warn { "tried changing to unplayable track" }
                    errorSingle()
                } else {
                    playFromTocEntry(entry)
                }
            } ?: errorSingle()
    }

    /**
     * An unplayable entry pauses playback, is parked in waitingTocEntry for updateToc and yields a
     * failed Single. A playable one stops the current player, then is prepared and started.
     */
    private fun playFromTocEntry(tocEntry: TocEntry): Single<Unit> {
        Log.debug { "$tocEntry" }
        return if (!tocEntry.isPlayable) {
            Log.debug { "TOC entry is not playable" }

            pause()
            waitingTocEntry = tocEntry

            listener?.onWaitingForNextTrack()
            errorSingle()
        } else {
            stop()
            prepareTocEntry(tocEntry).success { play() }.map { }
        }
    }

    public fun pause(): Single<Unit>? {
        Log.debug { "" }
        return mediaPlayer?.success { it.pause() }?.map { }
    }

    /**
     * Stops only the player and keeps the subject. The broadcaster is told the current entry ended
     * even when no player exists.
     */
    public fun stop() {
        Log.debug { "" }
        mediaPlayer?.success { it.stop() }
        tocEntryPlaybackBroadcaster.sendPlaybackDidEnd(currentTocEntry)
    }

    public fun skipBackward(): Single<Unit>? {
        Log.debug { "" }
        // Streamed entries can't be skipped within, so a failed Single is returned.
        if (currentTocEntry?.isStreamable == true) {
            Log.warn { "Skipping not allowed in streaming TOC entries" }
            return errorSingle()
        }

        waitingTocEntry = null
        // The target is not clamped: at 10000 ms with a 30000 ms skip, the requested position is
        // -20000.
        return mediaPlayer?.success { seekTo((it.currentPosition - skipDuration).toLong()) }?.map { }
    }

    public fun skipForward(): Single<Unit>? {
        Log.debug { "" }
        if (currentTocEntry?.isStreamable == true) {
            Log.warn { "Skipping not allowed in streaming TOC entries" }
            return errorSingle()
        }

        waitingTocEntry = null
        // For example, at 60000 ms with a 30000 ms skip, the player seeks to 90000.
        return mediaPlayer?.success { seekTo((it.currentPosition + skipDuration).toLong()) }?.map { }
    }

    public fun seekTo(position: Long): Single<Unit>? {
        Log.debug { "" }
        waitingTocEntry = null
        return mediaPlayer?.success {
            // Positions are in milliseconds and are narrowed to Int for MediaPlayer.
            it.seekTo(position.toInt())
            Log.debug("new position: ${it.currentPosition}")
        }?.map { }
    }

    /**
     * Stores the new TOC. It then either starts a waiting entry that has become playable, or
     * refreshes the current entry with its newer version.
     */
    public fun updateToc(toc: Toc) {
        Log.debug { "" }
        this.toc = toc

        if (waitingTocEntry != null) {
            Log.debug { "Attempting to start waiting TOC entry" }

            // Matched with isSameEntry. If nothing matches, or the match is still unplayable, the
            // entry keeps waiting.
            val nextTocEntry = waitingTocEntry?.let { waiting ->
                toc.entries.find { waiting.isSameEntry(it) }
            }

            if (nextTocEntry != null) {
                if (!nextTocEntry.isPlayable) {
                    Log.debug { "Did not get playable version of waiting TOC entry: $nextTocEntry" }
                } else {
                    prepareTocEntry(nextTocEntry).success {
                        play()
                        waitingTocEntry = null
                        listener?.onDidGetNextTrack()
                    }
                }
            }
        } else {
            // The current entry is found again by its audioLocalUrl; without a match, the old
            // entry object is kept.
            val newPlayableTocEntry = toc.entries.find { it.audioLocalUrl == currentTocEntry?.audioLocalUrl }

            if (newPlayableTocEntry != null) {
                // if we are playing a streaming version and now have an on disk version,
                // reset the player to the on disk version and return to the same position
                if (currentTocEntry?.isStreamable == true && newPlayableTocEntry.isOnDisk) {
                    Log.debug { "Switching from streaming to on-disk: $newPlayableTocEntry" }

                    currentTocEntry = newPlayableTocEntry
                    mediaPlayer?.success { previousPlayerWrapper ->
                        val isPlaying = previousPlayerWrapper.isPlaying
                        // Resumes 500 ms before the stream's position, so 61200 ms becomes 60700
                        // ms and a little audio is replayed after the switch.
                        val currentPosition = previousPlayerWrapper.currentPosition - 500

                        prepareTocEntry(newPlayableTocEntry).success { mediaPlayerWrapper ->
                            mediaPlayerWrapper.seekTo(currentPosition)
                            // Playback restarts only if the stream was playing; either way the new
                            // state is reported.
                            if (isPlaying) play()?.success { sendPlaybackStateInfo() } else sendPlaybackStateInfo()
                        }
                    }
                } else {
                    // otherwise, just update the current TOC entry
                    currentTocEntry = newPlayableTocEntry
                }
            }
        }
    }

    /**
     * Fails the old subject and tears down the current player. It then builds a new player with
     * this class's listeners and returns the new subject.
     */
    private fun prepareTocEntry(tocEntry: TocEntry): Single<MediaPlayerWrapper> {
        Log.debug { "$tocEntry" }

        // A pending subject is failed first so callers still waiting on the old player get an
        // error instead of a player that is being replaced. That player is released, so it can't
        // finish preparing into the new subject.
        mediaPlayer?.let {
            if (!it.isCompleted) {
                it.onError(Exception())
                preparingMediaPlayer?.release()
            }
        }
        release()
        // The broadcaster is told the outgoing entry ended before currentTocEntry moves to the new
        // one.
        tocEntryPlaybackBroadcaster.sendPlaybackDidEnd(currentTocEntry)
        currentTocEntry = tocEntry
        isBuffering = false

        val mediaPlayer: MediaPlayer = MediaPlayer().apply {
            // Kept so that release and the next prepare can release this player while it still has
            // no wrapper.
            preparingMediaPlayer = this
            setOnCompletionListener(onCompletionListener)
            setOnBufferingUpdateListener(bufferingUpdateListener)
            setOnInfoListener(infoListener)
            setOnPreparedListener(onPreparedListener)
            // An entry neither on disk nor streamable throws here, after the old player has
            // already been torn down.
            when {
                // On-disk files are prepared synchronously; streams use prepareAsync, so the
                // caller does not wait on the network.
                tocEntry.isOnDisk -> {
                    try {
                        setDataSource(tocEntry.audioFile.path)
                        prepare()
                        this@AudiobookAudioPlayer.mediaPlayer = SingleSubject.create()
                    } catch (e: Exception) {
                        // If setup fails, the player is released and the subject is created
                        // already failed, so callers receive the exception through the returned
                        // Single.
                        release()
                        this@AudiobookAudioPlayer.mediaPlayer = SingleSubject.create()
                        this@AudiobookAudioPlayer.mediaPlayer?.onError(e)
                    }
                }
                tocEntry.isStreamable -> {
                    try {
                        setDataSource(tocEntry.audioLocalUrl)
                        prepareAsync()
                        this@AudiobookAudioPlayer.mediaPlayer = SingleSubject.create()
                    } catch (e: Exception) {
                        release()
                        this@AudiobookAudioPlayer.mediaPlayer = SingleSubject.create()
                        this@AudiobookAudioPlayer.mediaPlayer?.onError(e)
                    }
                }
                else -> throw IllegalStateException("TOC entry not playable: $tocEntry")
            }
        }
        // Each branch that does not throw assigns the subject, so this assertion holds.
        return this.mediaPlayer!!
    }

    /**
     * Already-failed Single, returned when an operation is refused.
     */
    private fun errorSingle() = SingleSubject.create<Unit>().apply { onError(Exception()) }

    /**
     * Pushes a fresh snapshot to the listener; nothing is sent when no player exists.
     */
    private fun sendPlaybackStateInfo() {
        getPlaybackStateInfo().success { state ->
            listener?.onDidUpdatePlaybackState(state)
        }
    }
}
