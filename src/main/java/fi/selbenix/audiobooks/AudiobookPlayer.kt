package fi.selbenix.audiobooks

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Begins playback for an [Audiobook]. Handles resuming
 * playback if necessary, and exposes an API for User
 * interaction with playback.
 *
 * Call [invalidate] once the player is no longer needed.
 */
public class AudiobookPlayer internal constructor(
    private val library: AudiobookLibrary,
    private val context: Context,
    val audiobook: Audiobook,
    private val startAt: Position? = null
) {

    /**
     * Listener that listens to events on the [AudiobookPlayer] object.
     *
     */
    public interface Listener {

        /**
         * Called when this player receives a new [AudiobookPresentationMetadata] object.
         */
        public fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata)

        /**
         * Called when the player's [Toc] object has been updated.
         */
        public fun onTocUpdated(toc: Toc)

        /**
         * Called when the metadata of the current audio source changes.
         *
         * @param metadata The [MediaMetadataCompat] object being played.
         */
        public fun onMetadataChanged(metadata: MediaMetadataCompat?)

        /**
         * Called when the player moves to a new playback state.
         *
         * @param state The [PlaybackStateCompat] which the player occupies.
         */
        public fun onPlaybackStateChanged(state: PlaybackStateCompat?)

        /**
         * Called when the player changes tocEntry.
         */
        public fun onTocEntry(tocEntry: TocEntry?)

        /**
         * Called when the sleep timer is updated.
         *
         * @param timeRemainingMillis [Long] The time remaining, in milliseconds.
         */
        public fun onSleepTimerUpdated(timeRemainingMillis: Long?)

        /**
         * Called when the player is invalidated. All stateful objects should be
         * cleaned up at this point. No more listeners will be called.
         */
        public fun onPlayerInvalidated()
    }

    /**
     * [Audiobook.guid]
     */
    public val guid: Guid = audiobook.guid

    /**
     * The current playback position in the current TOC entry, in seconds.
     */
    public val positionInCurrentTocEntry: Int
        get() = ((playbackState?.position ?: 0L) / 1000).toInt()

    /**
     * The total duration of all TOC entries in the book.
     */
    public var totalDuration: Int = -1
        /**
         * -1 until updateDurations has run with both a TOC and a current entry.
         */
        private set

    /**
     * The total duration of all TOC entries up to the currently playing one.
     */
    public var previousTocEntriesDuration: Int = -1
        private set

    /**
     * The total duration of the current TOC entry and all entries after it.
     */
    public var remainingTocEntriesDuration: Int = -1
        private set

    /**
     * @return The currently available [Toc] object, or `null` if it has not yet
     * been acquired.
     */
    internal var toc: Toc? = null
        private set

    /**
     * Describes the current [PlaybackState] of the player object.
     */
    internal val playbackState: PlaybackStateCompat?
        get() = mediaController?.playbackState

    /**
     * Describes the metadata for the current audio source.
     */
    internal val metadata: MediaMetadataCompat?
        get() = mediaController?.metadata

    /**
     * @return The current [PlaybackSpeed] to use.
     */
    internal val playbackSpeed: PlaybackSpeed
        get() = PlaybackSpeedProvider.speeds[preferences.getInt(
                "RichieAudiobooksPlaybackSpeed", PlaybackSpeedProvider.default.ordinal)]

    /**
     * Persists the given [PlaybackSpeed] as the [playbackSpeed].
     */
    private fun storePlaybackSpeed(value: PlaybackSpeed) {
        preferences.edit().putInt("RichieAudiobooksPlaybackSpeed", value.ordinal).apply()
    }

    /**
     * Describes the current TOC entry being played. May transiently return `null`.
     */

    internal var currentTocEntry: TocEntry? = null
        private set

    private var currentTocEntryIndex: Int? = null
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val positionPersister = library.playingPositionPersister
    private val sleepTimerHandler = TimerHandler()
    private val progressEventReceiver = PlayerProgressAnalyticsEventReceiver(
            guid) {
        storePlayingPosition()
    }

    private val listeners = mutableSetOf<Listener>()

    internal var presentationMetadata: AudiobookPresentationMetadata? = null
        private set

    internal val isMusic: Boolean = audiobook.isMusic

    /**
     * Null until the presentation metadata and, if needed, the stored position have been resolved.
     */
    private var startPosition: Position? = null

    /**
     * Playback should only begin when requested by the user.
     */
    private var playbackShouldStart = false
    private var playbackStarted = false

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() = onMediaBrowserConnected()

        override fun onConnectionSuspended() {
            Log.error("")
        }

        override fun onConnectionFailed() {
            Log.error("")
        }
    }

    private val controllerCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // The position is persisted on every playback state change.
            storePlayingPosition()

            listeners { it.onPlaybackStateChanged(state) }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Track number is the index into the TOC entries. Null metadata maps to -1, which
            // leaves the current entry unchanged.
            val tocIndex = (metadata?.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) ?: -1)
                    .toInt()
            if (tocIndex != -1) {
                currentTocEntry = toc?.entries?.get(tocIndex)
                currentTocEntryIndex = tocIndex
                listeners { it.onTocEntry(currentTocEntry) }
            }

            // Runs after the current entry is updated, so the sums use the new index.
            updateDurations()

            listeners { it.onMetadataChanged(metadata) }

            // Stored last, so the percentage uses the durations just recomputed.
            storePlayingPosition()
        }
    }

    private val mediaBrowser: MediaBrowserCompat
    private var mediaController: MediaControllerCompat? = null

    private val tocUpdateDisposable: Disposable

    internal var invalidated = false
        private set

    init {
        // Removed again in invalidate. Progress events from the library trigger position storage.
        library.addPlayerAnalyticsEventListener(progressEventReceiver)

        audiobook.presentationMetadata { presentationMetadata, toc ->
            this.presentationMetadata = presentationMetadata
            this.toc = toc

            // An explicit start position takes precedence over the persisted one. Without either,
            // playback starts from the beginning.
            if (startAt != null) {
                startPosition = startAt

                // Starts now only if the user already asked. Otherwise startPlayback will start it
                // later.
                if (playbackShouldStart) {
                    startPlaybackIfNeeded()
                }
            } else {
                positionPersister.readStoredPosition(
                        presentationMetadata.guidString) { storedPosition ->
                    startPosition = storedPosition ?: Position.beginning

                    if (this.playbackShouldStart) {
                        startPlaybackIfNeeded()
                    }

                }
            }

            listeners { it.onPresentationMetadataReceived(presentationMetadata) }
        }

        // Connection is asynchronous. The controller exists only after onConnected.
        mediaBrowser = MediaBrowserCompat(context,
                ComponentName(context, AudiobookPlayerService::class.java),
                connectionCallback,
                null)
        mediaBrowser.connect()

        // Disposed in invalidate.
        tocUpdateDisposable = audiobook.tocUpdate.subscribeBy(onNext = { tocUpdated(it) })
    }

    private fun tocUpdated(toc: Toc) {
        this.toc = toc
        // Rebinds the current entry to its counterpart in the new TOC. If no entry matches, the
        // old object is kept.
        toc.entries.firstOrNull {
            it.isSameEntry(currentTocEntry)
        }?.let {
            currentTocEntry = it
        }
        listeners { it.onTocUpdated(toc) }
        // A fresh TOC may be the last missing prerequisite for playback.
        startPlaybackIfNeeded()
    }

    /**
     * Should be called as soon as the player is ready to start playback as a result of
     * user interaction.
     */
    public fun startPlayback() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "startPlayback() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        // Repeated calls are ignored once playback has been requested.
        if (playbackShouldStart) {
            return
        }

        playbackShouldStart = true
        startPlaybackIfNeeded()
    }

    /**
     * Invalidates the player: notifies and removes all listeners, stops playback,
     * disconnects from the media browser and cancels the sleep timer.
     *
     * @param ignorePlayingPosition `true` to skip storing the current playing position.
     */
    public fun invalidate(ignorePlayingPosition: Boolean = false) {
        if (invalidated) {
            return
        }

        // Listeners are notified before being cleared, so each receives onPlayerInvalidated
        // exactly once.
        listeners { it.onPlayerInvalidated() }
        listeners.clear()

        library.removePlayerAnalyticsEventListener(progressEventReceiver)
        playbackShouldStart = false
        playbackStarted = false
        invalidated = true
        // Must run before the controller is stopped and cleared, because the position is read from
        // its playback state.
        if (!ignorePlayingPosition) {
            storePlayingPosition()
        }
        mediaController?.transportControls?.stop()
        mediaController?.unregisterCallback(controllerCallback)
        // Later calls through the nullable controller become no-ops.
        mediaController = null
        mediaBrowser.disconnect()
        tocUpdateDisposable.dispose()
        sleepTimerHandler.cancel()
    }

    /**
     * Invoked by a UI component in order to toggle
     * play/pause state.
     */
    public fun togglePlay() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "togglePlay() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        val state = mediaController?.playbackState
        if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        } else {
            mediaController?.transportControls?.play()
        }
    }

    /**
     * Considers the current [PlaybackState] in order to determine whether
     * a user can start playing the currently presented [Audiobook].
     */
    public val canStartPlaying: Boolean
        get() {
            if (invalidated) {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "canStartPlaying read on an invalidated player" }
                DebugUtils.printStackTrace(2)
                return false
            }
            // No controller or no state yet means playback cannot start. Only stopped or paused
            // states allow it.
            mediaController?.playbackState?.run {
                return state == PlaybackStateCompat.STATE_STOPPED
                        || state == PlaybackStateCompat.STATE_PAUSED
            }
            return false
        }

    /**
     * Plays at the passed in [Position]. Does nothing if the media controller
     * or the [Toc] is not yet available.
     *
     * @param position [Position]
     */
    public fun playAtPosition(position: Position) {
        val controller = this.mediaController ?: return
        val toc = this.toc ?: return

        // position.fileIndex must be within the TOC entries. Entries that are not playable are
        // silently ignored.
        val tocEntryIsPlayable = toc.entries[position.fileIndex].isPlayable
        if (!tocEntryIsPlayable) {
            return
        }

        // Set before the action is sent, so later triggers of startPlaybackIfNeeded do not restart
        // playback from startPosition.
        playbackStarted = true

        val extras = Bundle()
        extras.putParcelable(AudiobookPlayerService.AUDIOBOOK_EXTRA, presentationMetadata)
        extras.putInt(AudiobookPlayerService.TRACK_NUMBER_EXTRA, position.fileIndex)
        extras.putLong(AudiobookPlayerService.TRACK_POSITION_EXTRA, position.positionInFile)
        // Music always plays at the default speed, whatever speed is stored.
        extras.putFloat(AudiobookPlayerService.PLAYBACK_SPEED_EXTRA, when {
            isMusic -> PlaybackSpeedProvider.default.floatValue
            else -> playbackSpeed.floatValue
        })
        controller.transportControls?.sendCustomAction(AudiobookPlayerService.START_PLAYBACK_ACTION, extras)
    }

    internal fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    internal fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    internal fun rewind() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "rewind() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        mediaController?.transportControls?.rewind()
    }

    internal fun fastForward() {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "fastForward() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        mediaController?.transportControls?.fastForward()
    }

    internal fun seekTo(position: Long) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "seekTo() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        mediaController?.transportControls?.seekTo(position)
    }

    internal fun setPlaybackSpeed(playbackSpeed: PlaybackSpeed) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "setPlaybackSpeed() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }
        storePlaybackSpeed(playbackSpeed)
        val extras = Bundle()
        // Reads the value back through the getter, so the service receives exactly the persisted
        // speed.
        extras.putFloat(AudiobookPlayerService.PLAYBACK_SPEED_EXTRA, this.playbackSpeed.floatValue)
        mediaController?.transportControls?.sendCustomAction(AudiobookPlayerService.CHANGE_PLAYBACK_SPEED_ACTION, extras)
    }

    internal fun selectTocEntry(tocEntry: TocEntry) {
        if (invalidated) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "selectTocEntry() called on an invalidated player" }
            DebugUtils.printStackTrace(2)
            return
        }

        mediaController?.transportControls?.skipToQueueItem(tocEntry.index.toLong())
    }

    internal fun setSleepTimer(durationMillis: Long?) {
        // Any earlier timer is cancelled first. Passing null only cancels.
        sleepTimerHandler.cancel()
        durationMillis?.let {
            sleepTimerHandler.runAfter(durationMillis, {
                pause()
            }, {
                // The tick callback reports the remaining time to listeners.
                listeners { it.onSleepTimerUpdated(sleepTimerHandler.timeRemaining) }
            })
        }
    }

    private fun pause() {
        val state = mediaController?.playbackState

        // Pauses only while playing, so an expiring timer never toggles a paused book back on.
        if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
            mediaController?.transportControls?.pause()
        }
    }

    /**
     * Playback may start here if the other prerequisites are already met.
     */
    private fun onMediaBrowserConnected() {
        val mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken)
        mediaController.registerCallback(controllerCallback)
        this.mediaController = mediaController

        startPlaybackIfNeeded()
    }

    /**
     * Runs after each prerequisite arrives: user request, controller connection, metadata or
     * stored position, TOC update. Whichever comes last starts playback. playAtPosition also needs
     * the controller and the TOC, so an early call is a no-op that a later trigger repeats.
     */
    internal fun startPlaybackIfNeeded() {
        if (!playbackShouldStart) {
            return
        }

        if (playbackStarted) {
            return
        }

        startPosition?.let {
            playAtPosition(it)
        }
    }

    internal fun storePlayingPosition() {
        // Nothing is stored until metadata has supplied a track index and the controller reports a
        // state.
        val idx = currentTocEntryIndex ?: return
        val pos = mediaController?.playbackState?.position ?: return

        // Mixes units: the percentage uses seconds, while pos is stored in milliseconds. For
        // example, 600 s of earlier entries plus 30 s into the current one, out of 1200 s in
        // total, gives 0.525. Without a known total duration it is 0.
        val percent: Double = if (totalDuration <= 0) 0.0 else
                (previousTocEntriesDuration + positionInCurrentTocEntry.toDouble()) / totalDuration

        positionPersister.storePosition(guid, idx, pos, percent)
    }

    private fun listeners(call: (Listener) -> Unit) {
        // Iterates over a copy, so a listener may add or remove listeners, including itself, from
        // inside a callback without breaking the loop.
        listeners.toSet().forEach {
            call(it)
        }
    }

    /**
     * Durations are in seconds, and a missing duration counts as 0. For example, with durations
     * [100, 200, 300] and current index 1: total 600, previous 100, remaining 500. If the current
     * entry is not found (index -1), previous and remaining stay 0.
     */
    internal fun updateDurations() {
        toc?.let { toc ->
            currentTocEntry?.let { currentTocEntry ->
                toc.indexOf(currentTocEntry).run {
                    totalDuration = 0
                    this@AudiobookPlayer.toc?.entries?.forEach {
                        totalDuration += it.duration ?: 0
                    }
                    previousTocEntriesDuration = 0
                    if (this > 0) {
                        this@AudiobookPlayer.toc?.entries?.subList(0, this@run)?.forEach {
                            previousTocEntriesDuration += it.duration ?: 0
                        }
                    }

                    remainingTocEntriesDuration = 0
                    if (this >= 0) {
                        this@AudiobookPlayer.toc?.entries?.subList(this, this@AudiobookPlayer.toc
                                ?.entries?.size ?: 0)?.forEach {
                            remainingTocEntriesDuration += it.duration ?: 0
                        }
                    }
                }
            }
        }
    }

}
