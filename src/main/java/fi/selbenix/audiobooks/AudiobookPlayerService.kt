/*
 * Runs audiobook and music playback as a media browser service, tying one AudiobookAudioPlayer to
 * a media session, audio focus, a noisy-audio receiver and a playback notification. Commands come
 * from session callbacks, notification intents in onStartCommand and the focus listener, and all
 * lead into play, pause, stop, rewind and forward. Player state is fetched asynchronously through
 * playbackStateInfo and pushed into the session by setPlaybackState, which also refreshes the
 * notification and records latestPlaybackStateInfo. A started event schedules a one-second
 * progress loop that ended events cancel. startPlayback must run first, because play does nothing
 * until it has set the metadata.
 */
package fi.selbenix.audiobooks

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.content.ContextCompat
import androidx.core.math.MathUtils
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import fi.selbenix.audiobooks.AudiobookAudioPlayer.PlaybackStateInfo
import fi.selbenix.audiobooks.AudiobookPlayerFocusManager.LossReason
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.always
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/** Handles audio and rich media session and lock screen/notification UIs. */
class AudiobookPlayerService : MediaBrowserServiceCompat() {
  private lateinit var audioPlayer: AudiobookAudioPlayer
  private lateinit var mediaSession: MediaSessionCompat
  private lateinit var stateBuilder: PlaybackStateCompat.Builder
  private lateinit var audioFocusManager: AudiobookPlayerFocusManager
  private var tocUpdateDisposable: Disposable? = null
  /**
   * Null until startPlayback succeeds its lookups; while null, play returns false and no
   * notification is built.
   */
  private var audiobookMetadata: AudiobookPresentationMetadata? = null
  /**
   * Reused for every post, cancel and startForeground call, so the service only ever shows one
   * notification.
   */
  private val notificationId = System.currentTimeMillis().toInt()
  private var notificationManager: NotificationManager? = null
  private var analyticsEventBroadcaster: PlayerAnalyticsEventBroadcaster? = null
  /**
   * The no-argument Handler binds to the looper of the thread that creates the service, so
   * progress callbacks run on that same thread.
   */
  private var continuousPositionEventHandler: Handler = Handler()
  /**
   * Last state pushed to the media session; progress ticks compare against it, and the permanent
   * end event reads and then clears it.
   */
  private var latestPlaybackStateInfo: PlaybackStateInfo? = null
  private var audiobookLibrary: AudiobookLibrary? = null
  /**
   * True from the moment a foreground notification is requested until startForeground has been
   * called with it; stop checks this flag.
   */
  private var waitingForStartForeground = false

  /**
   * Switches analytics between track-level and book-level events, and switches rewind and forward
   * between track changes and time skips.
   */
  private val isPlayingMusic: Boolean
    get() = audiobookMetadata?.info?.isMusic ?: false

  override fun onCreate() {
    super.onCreate()
    Log.debug("")
    audioPlayer =
      AudiobookAudioPlayer(
        tocEntryPlaybackBroadcaster = TocEntryPlaybackBroadcaster(this),
        skipDurationSeconds = resources.getInteger(R.integer.audiobooks_skip_duration),
      )
    mediaSession =
      MediaSessionCompat(this, "AudiobookPlayerService").apply {
        setFlags(
          MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS,
        )
        setCallback(mediaSessionCallback)
      }
    // The builder is kept in a field and reused, so each setPlaybackState call must overwrite or
    // clear extras left by the previous one.
    stateBuilder =
      PlaybackStateCompat.Builder()
        .setActions(
          PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_REWIND or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT,
        )
    mediaSession.setPlaybackState(stateBuilder.build())

    sessionToken = mediaSession.sessionToken
    audioPlayer.listener = audioPlayerListener
    // Created only after mediaSession and the player exist, because focus callbacks call play and
    // pause, which use both.
    audioFocusManager = audiobookPlayerFocusManager()
    audiobookLibrary = AudiobookLibraryProvider.library
  }

  override fun onLoadChildren(
    parentId: String,
    result: Result<MutableList<MediaBrowserCompat.MediaItem>>,
  ) {
    Log.debug("Parent id: " + parentId)
    // The root id is the only one handed out, so browsing the root reports no children through a
    // null result; any other id gets an empty list.
    if (parentId == EMPTY_ROOT_ID) {
      result.sendResult(null)
      return
    }
    result.sendResult(ArrayList())
  }

  override fun onGetRoot(
    clientPackageName: String,
    clientUid: Int,
    rootHints: Bundle?,
  ): BrowserRoot {
    // Every client gets the same empty root, which lets it connect to the session without any
    // browsable content.
    return BrowserRoot(EMPTY_ROOT_ID, null)
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    // Notification buttons send named actions; an intent whose action maps to no
    // NotificationAction, including a missing intent, is treated as a media button intent.
    when (NotificationAction.fromString(intent?.action)) {
      null -> MediaButtonReceiver.handleIntent(mediaSession, intent)
      NotificationAction.PLAY -> play()
      NotificationAction.PAUSE -> pause()
      NotificationAction.REWIND -> rewind()
      NotificationAction.FORWARD -> forward()
      else -> {}
    }

    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * Called when the app's task is removed. Stops playback and exits the process.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    stop()

    exitProcess(0)
  }

  override fun onDestroy() {
    Log.debug("")
    // Disposed first so a late TOC update cannot reach a player that is about to be released.
    tocUpdateDisposable?.dispose()
    mediaSession.setMediaButtonReceiver(null)
    audioPlayer.release()
    mediaSession.release()

    // Forcefully remove the notification if the service is being destroyed
    notificationManager?.cancel(notificationId)
    super.onDestroy()
  }

  // MediaSession callback

  private val mediaSessionCallback =
    object : MediaSessionCompat.Callback() {
      override fun onPlay() {
        Log.debug("")
        play()
      }

      override fun onStop() {
        Log.debug("")
        stop()
      }

      override fun onPause() {
        Log.debug("")
        pause()
      }

      // Previous and next buttons reuse the rewind and forward paths, so for music they change
      // tracks and for books they skip by the configured duration.
      override fun onSkipToPrevious() {
        Log.debug("")
        onRewind()
      }

      override fun onSkipToNext() {
        Log.debug("")
        onFastForward()
      }

      override fun onRewind() {
        Log.debug("")
        rewind()
      }

      override fun onFastForward() {
        Log.debug("")
        forward()
      }

      override fun onSeekTo(pos: Long) {
        Log.debug("position: $pos")
        audioPlayer.run {
          // The ended event is taken at the old position, and a started event follows only if the
          // seek succeeds, so analytics see a gap rather than a jump.
          sendPlaybackEndedEvent()
          seekTo(pos)
            ?.success { sendPlaybackStartedEvent() }
        }
      }

      override fun onCustomAction(
        action: String?,
        extras: Bundle?,
      ) {
        Log.debug("action: $action, extras: $extras")
        extras ?: return
        // Bundles from other processes need the app class loader before parcelables such as the
        // audiobook metadata can be read from them.
        extras.classLoader = this@AudiobookPlayerService.classLoader
        when (action) {
          START_PLAYBACK_ACTION -> startPlayback(extras)
          CHANGE_PLAYBACK_SPEED_ACTION -> {
            val speed = extras.getFloat(PLAYBACK_SPEED_EXTRA)
            audioPlayer.setPlaybackSpeed(speed)?.success {
              updatePlaybackState()
            }
          }
        }
      }

      override fun onSkipToQueueItem(id: Long) {
        Log.debug("id: $id")
        // The current state is fetched first so the will-change event carries the old track;
        // onNewTrack runs whether or not the track change succeeds.
        updatePlaybackState().success {
          onTrackWillChange(it)
          audioPlayer.changeToTrack(index = id.toInt()).always { _, _ ->
            onNewTrack()
          }
        }
      }
    }

  private val becomingNoisyReceiver =
    object : BroadcastReceiver() {
      // Guards both calls so repeated play or pause calls neither register twice nor unregister a
      // receiver that is not registered, which the platform rejects with an exception.
      private var isRegistered = false

      override fun onReceive(
        context: Context,
        intent: Intent,
      ) {
        // Fired when audio output is about to switch to the speaker, for example when headphones
        // are unplugged, so playback pauses instead of becoming loud.
        pause()
      }

      fun register() {
        if (!isRegistered) {
          registerReceiver(this, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
          isRegistered = true
        }
      }

      fun unregister() {
        if (isRegistered) {
          unregisterReceiver(this)
          isRegistered = false
        }
      }
    }

  private val audioFocusManagerListener =
    object : AudiobookPlayerFocusManager.Listener {
      override fun onDidGainFocus(focusGranted: Boolean) {
        Log.debug("Focus granted: $focusGranted")

        // Captured before clearing the loss reason, because clearing it makes hasFocus true.
        val hadFocus = hasFocus
        focusLossReason = null

        when {
          // Focus was not newly granted and we still hold it, so there is nothing to do.
          hadFocus && !focusGranted -> Log.debug("Already has focus.")

          else -> {
            Log.debug("Will try to resume: $resumeOnFocusRegain")
            // The flag is cleared only when play returns true, so a denied focus request keeps the
            // resume pending for a later gain.
            if (resumeOnFocusRegain && this@AudiobookPlayerService.play()) {
              resumeOnFocusRegain = false
            }
          }
        }
      }

      override fun onDidLoseFocus(reason: LossReason) {
        Log.debug("$reason")

        if (!hasFocus) {
          Log.debug("Not handling focus loss when we already don't have focus")
          return
        }

        when (reason) {
          // Temporary losses remember whether playback was running and keep the focus request
          // alive, so a later gain can resume playback.
          LossReason.PHONE_RING, LossReason.PHONE_OFFHOOK, LossReason.FOCUS_TRANSIENT -> {
            playbackStateInfo().success {
              // Set when the state query completes, from whatever state the player reports at that
              // moment.
              resumeOnFocusRegain = it.state == PlaybackStateCompat.STATE_PLAYING
            }
            pause(shouldAbandonFocus = false)
          }
          LossReason.FOCUS -> {
            // A permanent loss never resumes on its own, so the flag is cleared and focus is given
            // up.
            resumeOnFocusRegain = false
            pause(shouldAbandonFocus = true)
          }
          else -> {
            // ignored
          }
        }

        // Recorded for every reason, including ignored ones, so hasFocus reads false until
        // onDidGainFocus clears it.
        focusLossReason = reason
      }

      var resumeOnFocusRegain = false
      private var focusLossReason: LossReason? = null
      // Focus counts as held exactly when no loss reason is recorded.
      private val hasFocus: Boolean
        get() = focusLossReason == null
    }

  private fun audiobookPlayerFocusManager(): AudiobookPlayerFocusManager {
    return AudiobookPlayerFocusManager(this, audioFocusManagerListener)
  }

  internal fun playbackStateInfo(): Single<PlaybackStateInfo> {
    return audioPlayer.getPlaybackStateInfo()
  }

  private val audioPlayerListener =
    object : AudiobookAudioPlayer.Listener {
      override fun onDidStartBuffering() {
        sendPlaybackEndedEvent()
      }

      override fun onDidEndBuffering() {
        sendPlaybackStartedEvent()
      }

      override fun onTrackWillComplete(playbackStateInfo: PlaybackStateInfo) {
        onTrackWillChange(playbackStateInfo)
      }

      override fun onTrackDidComplete(nextTocEntry: TocEntry) {
        onNewTrack()
      }

      override fun onBookWillComplete() {
        sendPlaybackEndedEvent(context = AudiobookPlayerStateContext.BOOK_WILL_COMPLETE)
      }

      override fun onBookDidComplete() {
        audioFocusManager.abandonAudioFocus()
        mediaSession.isActive = false
        updatePlaybackState(AudiobookPlayerStateContext.BOOK_DID_COMPLETE)
        updateMetadata()
        // Passing true removes the notification together with foreground status; the explicit
        // cancel also covers a notification posted outside foreground.
        stopForeground(true)
        notificationManager?.cancel(notificationId)
      }

      override fun onWaitingForNextTrack() {
        sendPlaybackEndedEvent()
      }

      override fun onDidGetNextTrack() {
        sendPlaybackStartedEvent()
        updateMetadata()
      }

      override fun onDidResetDueToError(
        e: Exception,
        lastPlaybackState: PlaybackStateInfo?,
      ) {
        // Stops the progress loop directly, since the player may not report a reliable state after
        // the reset.
        continuousPositionEventHandler.removeCallbacksAndMessages(null)
        // The last known state is reported as paused so the ended event matches what the listener
        // sees; nothing is sent when no state was known.
        lastPlaybackState?.copy(state = PlaybackStateCompat.STATE_PAUSED)?.let { pausedInfo ->
          sendPlaybackEndedEvent(pausedInfo)
        }
      }

      override fun onDidUpdatePlaybackState(playbackStateInfo: PlaybackStateInfo) {
        updatePlaybackState()
        updateMetadata()
      }
    }

  private fun tocUpdated(
    guid: Guid,
    toc: Toc,
  ) {
    // Updates for any book other than the one now loaded are dropped; the comparison is by guid
    // string.
    if (audiobookMetadata?.guidString != guid.toString()) {
      return
    }
    audioPlayer.updateToc(toc)
  }

  internal fun startPlayback(extras: Bundle) {
    val metadata: AudiobookPresentationMetadata = extras.getParcelable(AUDIOBOOK_EXTRA)!!
    val tocEntryIndex = extras.getInt(TRACK_NUMBER_EXTRA)
    val trackPosition = extras.getLong(TRACK_POSITION_EXTRA)
    val speed = extras.getFloat(PLAYBACK_SPEED_EXTRA)

    // Each failed lookup below logs and reports its own message, so the report shows which step of
    // the library, guid, book and TOC chain failed.
    val reportError = { errorMessage: String ->
      Log.error(errorMessage)
      RichieErrorReporting.sendErrorReport(errorMessage)
    }

    audiobookLibrary?.let { library ->
      Guid.newGuid(metadata.guidString)?.let { guid ->
        library.audiobook(guid)?.run {
          latestToc?.let { toc ->
            tocUpdateDisposable?.dispose()
            tocUpdateDisposable =
              tocUpdate.subscribeBy { tocUpdated(guid, it) }

            notificationManager =
              this@AudiobookPlayerService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            analyticsEventBroadcaster =
              PlayerAnalyticsEventBroadcaster(this@AudiobookPlayerService, metadata.guidString)
            audiobookMetadata = metadata

            // Playback starts only after the player finishes preparing the given entry index,
            // position and speed.
            audioPlayer.prepareAudiobook(toc, tocEntryIndex, trackPosition, speed)
              .success {
                play()
              }
          } ?: reportError("Could not get TOC when starting playback for book: $guid")
        } ?: reportError("Could not get audiobook when starting playback for book: $guid")
      } ?: reportError("Could not create guid when starting playback for book: ${metadata.guidString}")
    } ?: reportError("Could not get library when starting playback for book: ${metadata.guidString}")
  }

  internal fun onTrackWillChange(playbackStateInfo: PlaybackStateInfo) {
    sendPlaybackEndedEvent(playbackStateInfo, AudiobookPlayerStateContext.TRACK_WILL_CHANGE)
  }

  internal fun onNewTrack() {
    sendPlaybackStartedEvent(AudiobookPlayerStateContext.TRACK_DID_CHANGE)
    updateMetadata()
  }

  // action methods
  // these actions are triggered by notification and media session events
  internal fun play(): Boolean {
    // Returns true once focus is granted, before the player confirms playback; it returns false
    // only when no book is loaded or focus is denied.
    audiobookMetadata?.let { metadata ->
      val canPlay = audioFocusManager.requestAudioFocus()
      if (canPlay) {
        audioPlayer.play()?.success {
          mediaSession.isActive = true
          becomingNoisyReceiver.register()

          sendPlaybackStartedEvent()
          updateMetadata()

          // The service is started as a foreground service on every successful play, and
          // buildNotification with startsForeground set to true then calls startForeground for it.
          val serviceIntent = Intent(this@AudiobookPlayerService, AudiobookPlayerService::class.java)
          ContextCompat.startForegroundService(this, serviceIntent)

          buildNotification(metadata, true, true)
        }
        return true
      }
    }
    return false
  }

  internal fun stop() {
    // Focus is abandoned and the permanent end event sent before the player stops, while
    // latestPlaybackStateInfo still holds the last position.
    audioFocusManager.abandonAudioFocus()
    sendPlaybackEndedPermanentlyEvent()
    audioPlayer.stop()
    mediaSession.isActive = false
    becomingNoisyReceiver.unregister()

    // A pending foreground start still has to be completed before the service stops
    if (waitingForStartForeground) {
      val dummyNotification =
        PlayingNotificationBuilder.dummyNotificationForServiceStop(this@AudiobookPlayerService)
      startForeground(notificationId, dummyNotification)
    }

    stopSelf()
    stopForeground(true)

    notificationManager?.cancel(notificationId)
    // Cleared so a later notification update posts nothing until startPlayback sets the manager
    // again.
    notificationManager = null
  }

  internal fun pause(shouldAbandonFocus: Boolean = true) {
    // Focus-loss handling passes false for temporary losses, keeping the focus request so the gain
    // callback can still arrive.
    if (shouldAbandonFocus) {
      audioFocusManager.abandonAudioFocus()
    }
    audioPlayer.pause()?.success {
      becomingNoisyReceiver.unregister()
      sendPlaybackEndedEvent()
      // Passing false drops foreground status but leaves the notification visible so the user can
      // resume from it.
      stopForeground(false)
    }
  }

  internal fun rewind() {
    if (isPlayingMusic) {
      playbackStateInfo().success { info ->
        if (info.position < TimeUnit.SECONDS.toMillis(2)) {
          skipCurrentTrackWithOffset(offset = -1)
        } else {
          sendPlaybackEndedEvent()
          audioPlayer.seekTo(0L)
            ?.success { sendPlaybackStartedEvent() }
        }
      }
    } else {
      sendPlaybackEndedEvent()
      audioPlayer.skipBackward()
        ?.success { sendPlaybackStartedEvent() }
    }
  }

  internal fun forward() {
    if (isPlayingMusic) {
      skipCurrentTrackWithOffset(offset = 1)
    } else {
      sendPlaybackEndedEvent()
      audioPlayer.skipForward()
        ?.success { sendPlaybackStartedEvent() }
    }
  }

  internal fun skipCurrentTrackWithOffset(offset: Int) {
    updatePlaybackState()
      .success { state ->
        val skipToIndex =
          MathUtils.clamp(state.currentTocEntryIndex.toInt() + offset, 0, Int.MAX_VALUE)

        audioPlayer.changeToTrack(skipToIndex)
          .success {
            // Both events are sent only after the change succeeds, with the state captured before
            // the change as the ended point.
            onTrackWillChange(state)
            onNewTrack()
          }
      }
  }

  private fun sendPlaybackStartedEvent(context: AudiobookPlayerStateContext? = null) {
    playbackStateInfo().success { playbackStateInfo ->
      if (isPlayingMusic) {
        analyticsEventBroadcaster?.sendTrackPlaybackStarted(
          trackGuid = playbackStateInfo.guid?.toString(),
          startTime = playbackStateInfo.position,
        )
      } else {
        analyticsEventBroadcaster?.sendPlaybackStarted(
          startTime = playbackStateInfo.position,
        )
      }
      // Each started event restarts the one-second progress loop, replacing any callback that is
      // already queued.
      updatePositionEventHandler()
      setPlaybackState(playbackStateInfo, updateNotification = true, context = context)
    }
  }

  private fun sendPlaybackProgressEvent() {
    playbackStateInfo().success { playbackStateInfo ->
      if (isPlayingMusic) {
        analyticsEventBroadcaster?.sendTrackPlaybackProgress(
          trackGuid = playbackStateInfo.guid?.toString(),
          position = playbackStateInfo.position,
        )
      } else {
        analyticsEventBroadcaster?.sendPlaybackProgress(
          position = playbackStateInfo.position,
        )
      }
      updatePositionEventHandler()

      val state = playbackStateInfo.state

      // Progress ticks refresh the session only when state, track, speed or duration differ from
      // the last pushed state; position alone does not count, and the notification is never
      // rebuilt here.
      if (state != latestPlaybackStateInfo?.state ||
        playbackStateInfo.currentTocEntryIndex != latestPlaybackStateInfo?.currentTocEntryIndex ||
        playbackStateInfo.speed != latestPlaybackStateInfo?.speed ||
        playbackStateInfo.duration != latestPlaybackStateInfo?.duration
      ) {
        setPlaybackState(playbackStateInfo, updateNotification = false, context = null)
      }
    }
  }

  private fun updatePositionEventHandler() {
    // Clearing first keeps at most one progress callback queued; since each tick calls this again,
    // the loop repeats every second until an ended event clears it.
    continuousPositionEventHandler.removeCallbacksAndMessages(null)
    continuousPositionEventHandler.postDelayed(
      1000,
    ) { sendPlaybackProgressEvent() }
  }

  private fun sendPlaybackEndedEvent(
    playbackStateInfo: PlaybackStateInfo? = null,
    context: AudiobookPlayerStateContext? = null,
  ) {
    fun sendEvent(playbackStateInfo: PlaybackStateInfo) {
      if (isPlayingMusic) {
        analyticsEventBroadcaster?.sendTrackPlaybackEnded(
          trackGuid = playbackStateInfo.guid?.toString(),
          endTime = playbackStateInfo.position,
        )
      } else {
        analyticsEventBroadcaster?.sendPlaybackEnded(
          endTime = playbackStateInfo.position,
        )
      }
      continuousPositionEventHandler.removeCallbacksAndMessages(null)
      setPlaybackState(playbackStateInfo, updateNotification = true, context = context)
    }

    // Callers that already hold a state, such as a track change or an error reset, pass it in so
    // the event uses that state instead of a fresh query.
    if (playbackStateInfo != null) {
      sendEvent(playbackStateInfo)
    } else {
      playbackStateInfo().success { sendEvent(it) }
    }
  }

  private fun sendPlaybackEndedPermanentlyEvent() {
    // Sends the book-level ended event even for music, using the last pushed position; with no
    // saved state it only logs a warning.
    latestPlaybackStateInfo?.let {
      analyticsEventBroadcaster?.sendPlaybackEnded(
        endTime = it.position,
      )
      latestPlaybackStateInfo = null
      continuousPositionEventHandler.removeCallbacksAndMessages(null)
    } ?: Log.warn("No saved playback state info")
  }

  /**
   * Returns the state query itself, so callers can chain on the same state that was pushed to the
   * session.
   */
  private fun updatePlaybackState(context: AudiobookPlayerStateContext? = null) =
    playbackStateInfo().success { playbackStateInfo ->
      setPlaybackState(playbackStateInfo, updateNotification = true, context = context)
    }

  private fun updateMetadata() {
    playbackStateInfo().success { setMetadata(playbackStateInfo = it) }
  }

  private fun setPlaybackState(
    playbackStateInfo: PlaybackStateInfo,
    updateNotification: Boolean = true,
    context: AudiobookPlayerStateContext? = null,
  ) {
    stateBuilder.setState(playbackStateInfo.state, playbackStateInfo.position.toLong(), playbackStateInfo.speed)

    // The context tells session clients why the state changed, for example that the book
    // completed; without one, extras are cleared so an old context does not persist into later
    // states.
    if (context != null) {
      val extras = Bundle()
      extras.putParcelable(STATE_CONTEXT_EXTRA, context)
      if (stateBuilder.setExtras(extras) == null) {
        stateBuilder.setExtras(null)
      }
    } else {
      stateBuilder.setExtras(null)
    }

    val state = stateBuilder.build()
    mediaSession.setPlaybackState(state)

    if (updateNotification) {
      updateNotification(playbackStateInfo)
    }
    // Saved last, so progress comparisons and the permanent end event see exactly what the session
    // was given.
    latestPlaybackStateInfo = playbackStateInfo
  }

  private fun setMetadata(playbackStateInfo: PlaybackStateInfo) {
    val metaDataBuilder = MediaMetadataCompat.Builder()
    metaDataBuilder.putText(
      MediaMetadataCompat.METADATA_KEY_ARTIST,
      audiobookMetadata?.info?.author,
    )
    metaDataBuilder.putText(
      MediaMetadataCompat.METADATA_KEY_TITLE,
      audiobookMetadata?.info?.title,
    )
    metaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playbackStateInfo.duration.toLong())
    metaDataBuilder.putLong(
      MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
      playbackStateInfo.currentTocEntryIndex,
    )
    mediaSession.setMetadata(metaDataBuilder.build())
  }

  private fun updateNotification(playbackStateInfo: PlaybackStateInfo) {
    // An inactive session means playback was stopped or the book completed, so late state updates
    // do not post the notification again.
    if (!mediaSession.isActive) {
      return
    }

    audiobookMetadata?.let { metadata ->
      val isPlaying = playbackStateInfo.state == PlaybackStateCompat.STATE_PLAYING
      buildNotification(metadata, isPlaying, startsForeground = false)
    }
  }

  private fun buildNotification(
    audiobookMetadata: AudiobookPresentationMetadata,
    isPlaying: Boolean,
    startsForeground: Boolean,
  ) {
    // The flag is raised before the builder is invoked, so stop can see that a foreground start is
    // still pending while the notification is being built.
    if (startsForeground) {
      waitingForStartForeground = true
    }

    PlayingNotificationBuilder.notification(
      context = this,
      metadata = audiobookMetadata,
      mediaSession = mediaSession,
      isPlaying = isPlaying,
    ) { notification ->
      if (startsForeground) {
        startForeground(notificationId, notification)
        waitingForStartForeground = false
      } else {
        // Non-foreground updates go through the notification manager, so nothing is posted while
        // it is null before startPlayback or after stop.
        notificationManager?.notify(notificationId, notification)
      }
    }
  }

  internal companion object {
    private const val EMPTY_ROOT_ID = "audiobooks_empty_root_id"
    const val START_PLAYBACK_ACTION = "startplayback"
    const val CHANGE_PLAYBACK_SPEED_ACTION = "playbackspeed"
    /**
     * Shares its string with CHANGE_PLAYBACK_SPEED_ACTION, but one is a custom action name and the
     * other a Bundle key, so they do not collide.
     */
    const val PLAYBACK_SPEED_EXTRA = "playbackspeed"
    const val AUDIOBOOK_EXTRA = "audiobook"
    const val TRACK_NUMBER_EXTRA = "tracknumber"
    const val TRACK_POSITION_EXTRA = "trackposition"
    const val STATE_CONTEXT_EXTRA = "statecontext"
  }
}
