/*
 * Runs the player screen for one audiobook or music album. onCreate reads a guid from the intent,
 * looks up the book and its player in the shared library, and closes the screen if either is
 * missing or the player is already invalidated. The views are wired in setupUi. That happens at
 * once if presentation metadata is already available, and otherwise later through the player
 * listener. After that, player callbacks update the play button, seek bar, TOC drawer, track title
 * and sleep timer. User actions go back to the player as seeks, speed changes, TOC selections,
 * sleep timers and play/pause.
 */
package fi.selbenix.audiobooks

import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.ifNotNullOrBlank
import java.io.File

/**
 * Registered as the seek bar controller's SeekListener, so a user seek on the bar ends in onSeek
 * and from there in a player seek.
 */
class AudiobookPlayerActivity : AppCompatActivity(), AudioSeekBarController.SeekListener {

    /**
     * Only assigned in onCreate once the audiobook is found, so any code path that runs after an
     * early finish must check isInvalidStartState before touching it.
     */
    private lateinit var audiobookPlayer: AudiobookPlayer
    /**
     * These helpers are built inside setupUi, so they stay null until presentation metadata is
     * known and the safe calls on them do nothing until then.
     */
    private var audioSeekBarController: AudioSeekBarController? = null
    private var speedSelectionPresenter: SpeedSelectionPresenter? = null
    private var sleepTimerPresenter: SleepTimerPresenter? = null
    private var tocViewManager: TocViewManager? = null
    private var syncedAudioPositionController: SyncedAudioPositionController? = null
    /**
     * Read from a bool resource in onCreate; it picks the sleep timer button and whether hidden
     * views become GONE or INVISIBLE.
     */
    private var useBooksAppLayout: Boolean = false

    /**
     * Set when onCreate finishes early; onResume and onDestroy check it so they never read the
     * unassigned lateinit player.
     */
    private var isInvalidStartState = false

    private val totalProgressListener: AudioSeekBarController.TotalProgressListener =
        object : AudioSeekBarController.TotalProgressListener {

            // Passes the seek bar's whole-book progress and remaining time to the TOC drawer
            // header.
            override fun onUpdate(totalProgress: Int, totalRemainingDuration: Int) {
                tocViewManager?.updateProgressHeader(totalProgress, totalRemainingDuration)
            }
        }

    /**
     * Computed from the player on every read, so it is only valid after audiobookPlayer has been
     * assigned.
     */
    private val isPlayingMusic: Boolean get() = audiobookPlayer.isMusic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audiobook_player)
        useBooksAppLayout = resources.getBoolean(R.bool.audiobooks_use_books_app_layout)

        // Guid.newGuid receives the raw extra, which may be null, and a null result from it throws
        // here.
        val guid: Guid = intent.getStringExtra("guid").run {
            Guid.newGuid(this)
        } ?: throw IllegalStateException("Guid not valid")

        // A null library gives a null audiobook, so the early finish below also covers a missing
        // library.
        val library = AudiobookLibraryProvider.library
        val audiobook = library?.audiobook(guid)

        if (audiobook == null) {
            Log.error { "Could not get audiobook with guid '$guid'" }
            isInvalidStartState = true
            finish()
            return
        }

        // When playing a music album it always starts from the beginning, regardless of the audioStartPosition
        val startPosition =
            if (audiobook.isMusic) Position.beginning else
            intent.getParcelableExtra<Position>("audio_start_position_key")

        // The !! cannot fail here because a non-null audiobook implies the library was non-null.
        // The start position extra may itself be null and is passed on as is.
        audiobookPlayer = library!!.audiobookPlayer(audiobook, startPosition)

        if (audiobookPlayer.invalidated) {
            Log.error { "Player has been invalidated for audiobook with guid '$guid'" }
            isInvalidStartState = true
            finish()
            return
        }

        syncedAudioPositionController = library.syncedAudioPositionController

        // Added before the priming calls below so that no later change is missed; it is removed
        // again in onDestroy.
        audiobookPlayer.addListener(audiobookPlayerListener)

        // When metadata already exists, the current metadata and playback state are replayed
        // through the listener so the new views show live values. Metadata goes first so the seek
        // bar gets its duration before the state update. Without metadata, setupUi waits for
        // onPresentationMetadataReceived.
        audiobookPlayer.presentationMetadata?.let {
            setupUi(it)
            audiobookPlayerListener.onMetadataChanged(audiobookPlayer.metadata)
            audiobookPlayerListener.onPlaybackStateChanged(audiobookPlayer.playbackState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isInvalidStartState) return

        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        // Called on every resume, so playback is started again each time the screen comes back to
        // the foreground.
        audiobookPlayer.startPlayback()
    }

    override fun onDestroy() {
        if (!isInvalidStartState) { audiobookPlayer.removeListener(audiobookPlayerListener) }
        // Clearing the progress stops the seek bar's and the TOC's progress animations, which would
        // run on for the rest of the entry.
        audioSeekBarController?.playbackStateChanged(null, -1, -1)
        tocViewManager?.updateProgress(null, null)
        super.onDestroy()
    }

    /**
     * This may run again from onPresentationMetadataReceived. Each run creates new controllers and
     * presenters, replaces the earlier ones, and sets the click listeners again.
     */
    private fun setupUi(presentationMetadata: AudiobookPresentationMetadata) {
        findViewById<ImageButton>(R.id.audiobooksCloseButton)!!.setOnClickListener { finish() }

        findViewById<ImageView>(R.id.audiobooksCoverImage)!!.apply {
            setImageURI(Uri.fromFile(presentationMetadata.coverImageFile))
        }

        setBlurredCover(presentationMetadata.coverImageFile)

        findViewById<TextView>(R.id.audiobooksAuthorLabel)!!.apply {
            text = presentationMetadata.info.author
        }

        findViewById<TextView>(R.id.audiobooksBookTitleLabel)!!.apply {
            text = presentationMetadata.info.title
        }

        audioSeekBarController = AudioSeekBarController(
                findViewById(R.id.audiobooksPositionSeekBar)!!, this, totalProgressListener,
                findViewById(R.id.audiobooksSeekBarPositionLabel)!!,
                findViewById(R.id.audiobooksSeekBarRemainingLabel)!!,
                findViewById(R.id.audiobooksSeekBarTotalTimeRemainingLabel)!!)
        // Runs after the seek bar controller is created so that the streaming flag reaches the new
        // controller.
        updateUiStreamingStatus()

        val isPostM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        // The speed button is hidden for music and on API levels below 23 (M); only the books-app
        // layout removes it from the layout entirely.
        if (isPlayingMusic || (!isPostM)) {
            findViewById<Button>(R.id.audiobooksSpeedButton)!!.visibility =
                when {
                    useBooksAppLayout -> View.GONE
                    else -> View.INVISIBLE
                }
        } else {
            findViewById<Button>(R.id.audiobooksSpeedButton)!!.apply {
                visibility = View.VISIBLE
                text = audiobookPlayer.playbackSpeed.stringValue
            }

            val layoutInflater = LayoutInflater.from(this)
            // After setting the speed, the label is read back from the player, so it shows the
            // value the player holds rather than the value that was picked.
            speedSelectionPresenter = SpeedSelectionPresenter(layoutInflater) { speed ->
                audiobookPlayer.setPlaybackSpeed(speed)
                findViewById<Button>(R.id.audiobooksSpeedButton)!!.text =
                        audiobookPlayer.playbackSpeed.stringValue
            }

            findViewById<Button>(R.id.audiobooksSpeedButton)!!.setOnClickListener {
                speedSelectionPresenter?.openSpeedSelectionDialog(this)
            }
        }

        tocViewManager = TocViewManager(
                findViewById(R.id.audiobooksTocDrawer)!!,
                findViewById(R.id.audiobooksDrawerLayout)!!,
                { entry ->
                    Log.debug("Selected TOC entry: $entry")
                    audiobookPlayer.selectTocEntry(entry)
                })

        // The TOC may not be known yet; onTocUpdated fills the drawer later.
        val toc = audiobookPlayer.toc
        if (toc != null) {
            tocViewManager?.setToc(toc)
        }

        findViewById<ImageButton>(R.id.audiobooksTocButton)!!.setOnClickListener {
            if (tocViewManager?.isDrawerOpen == true) {
                tocViewManager?.closeDrawer()
            } else {
                tocViewManager?.openDrawer(audiobookPlayer.currentTocEntry)
            }
        }

        findViewById<ImageButton>(R.id.audiobooksPlayPauseButton)!!.setOnClickListener {
            // When the player can start playing, the request goes through checkPosition, which may
            // involve the synced position controller; otherwise the press just toggles play and
            // pause.
            if (audiobookPlayer.canStartPlaying) {
                checkPosition()
            } else {
                audiobookPlayer.togglePlay()
            }
        }
        findViewById<ImageButton>(R.id.audiobooksRewindButton)!!
                .setOnClickListener { audiobookPlayer.rewind() }
        findViewById<ImageButton>(R.id.audiobooksForwardButton)!!
                .setOnClickListener { audiobookPlayer.fastForward() }

        val sleepTimerButton: View =
                when {
                    useBooksAppLayout -> findViewById<Button>(R.id.audiobooksSleepTimerIconButton)!!
                    else -> findViewById(R.id.audiobooksSleepTimerButton)!!
                }

        sleepTimerPresenter = SleepTimerPresenter(
                LayoutInflater.from(this),
                sleepTimerButton,
                useBooksAppLayout,
                {
                    when {
                        it != null -> Log.debug { "sleep timer set to $it milliseconds" }
                        else -> Log.debug { "sleep timer cancelled" }
                    }

                    audiobookPlayer.setSleepTimer(it)
                })

        sleepTimerButton.setOnClickListener { sleepTimerPresenter?.openSleepTimerDialog(this) }

        when {
            // Music and audiobooks use different rewind and forward icons.
            isPlayingMusic -> {
                findViewById<ImageButton>(R.id.audiobooksRewindButton)!!
                        .setImageResource(R.drawable.audiobooks_rewind_music)
                findViewById<ImageButton>(R.id.audiobooksForwardButton)!!
                        .setImageResource(R.drawable.audiobooks_forward_music)
            }
            else -> {
                findViewById<ImageButton>(R.id.audiobooksRewindButton)!!
                        .setImageResource(R.drawable.audiobooks_rewind)
                findViewById<ImageButton>(R.id.audiobooksForwardButton)!!
                        .setImageResource(R.drawable.audiobooks_forward)
            }
        }
    }

    private fun setBlurredCover(coverImageFile: File) {
        if (!resources.getBoolean(R.bool.audiobooks_blurred_background_cover_enabled)) {
            return
        }

        // The blur runs through a callback; a null bitmap leaves the blurred cover and gradient
        // views hidden.
        Blur.blurImage(this, coverImageFile) { blurredCoverBitmap ->
            blurredCoverBitmap?.let {
                findViewById<ImageView>(R.id.audiobooksBlurredCover)!!.visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.audiobooksCoverGradient)!!.visibility = View.VISIBLE
                findViewById<ImageView>(R.id.audiobooksBlurredCover)!!.setImageBitmap(it)
            }
        }
    }

    private fun updateUiStreamingStatus() {
        // A missing current entry counts as streaming. For example, with no entry, streaming is
        // true and both rewind and forward are disabled.
        val streaming = audiobookPlayer.currentTocEntry?.isStreamable ?: true
        audioSeekBarController?.isStreaming = streaming
        findViewById<ImageButton>(R.id.audiobooksRewindButton)!!
                .setEnabledWithImageState(!streaming)
        findViewById<ImageButton>(R.id.audiobooksForwardButton)!!
                .setEnabledWithImageState(!streaming)
    }

    private fun adjustPlayButtonState(playing: Boolean) {
        if (playing) {
            findViewById<ImageButton>(R.id.audiobooksPlayPauseButton)!!
                    .setImageResource(R.drawable.audiobooks_pause)
        } else {
            findViewById<ImageButton>(R.id.audiobooksPlayPauseButton)!!
                    .setImageResource(R.drawable.audiobooks_play_arrow)
        }
    }

    /**
     * Passes the durations of the entries before and after the current one, so the controller can
     * show progress through the whole book as well as through the entry.
     */
    private fun updateSeekBarAndProgressBar(playbackState: PlaybackStateCompat?) {
        audioSeekBarController?.playbackStateChanged(playbackState,
                audiobookPlayer.previousTocEntriesDuration, audiobookPlayer.remainingTocEntriesDuration)

        val currentTocEntry = audiobookPlayer.currentTocEntry
        tocViewManager?.updateProgress(playbackState, currentTocEntry)

        // The label is only shown when both title and index exist. For example, index 0 with title
        // "Intro" formats as entry 1, "Intro"; a blank title hides the label.
        val entryTitle = currentTocEntry?.title?.ifNotNullOrBlank()
        val entryIndex = currentTocEntry?.index

        when {
            (entryTitle != null && entryIndex != null) -> {
                findViewById<TextView>(R.id.audiobooksTrackTitleLabel)!!.text =
                    resources.getString(
                        R.string.audiobooksTrackTitle,
                        entryIndex + 1,
                        entryTitle
                    )
                findViewById<TextView>(R.id.audiobooksTrackTitleLabel)!!.visibility = View.VISIBLE
            }

            else ->
                findViewById<TextView>(R.id.audiobooksTrackTitleLabel)!!.visibility =
                        when {
                            useBooksAppLayout -> View.INVISIBLE
                            else -> View.GONE
                        }
        }
    }

    /**
     * Property initializers run during construction, before onCreate, so this object already
     * exists when onCreate registers it, even though it is declared further down.
     */
    private val audiobookPlayerListener = object: AudiobookPlayer.Listener {

        override fun onPresentationMetadataReceived(presentationMetadata: AudiobookPresentationMetadata) {
            setupUi(presentationMetadata)
        }

        override fun onTocUpdated(toc: Toc) {
            tocViewManager?.setToc(toc)
            updateUiStreamingStatus()
        }

        override fun onTocEntry(tocEntry: TocEntry?) {
            tocViewManager?.selectEntry(tocEntry)
        }

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
            Log.verbose { "$playbackState" }
            // Any state other than STATE_PLAYING, including a null state, shows the play icon.
            val isPlaying = playbackState?.state == PlaybackStateCompat.STATE_PLAYING
            adjustPlayButtonState(isPlaying)
            updateSeekBarAndProgressBar(playbackState)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            Log.debug { "$metadata" }
            // A missing metadata object or a missing duration key gives a duration of 0.
            audioSeekBarController?.duration = (metadata?.getLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L)
            updateSeekBarAndProgressBar(audiobookPlayer.playbackState)
            updateUiStreamingStatus()
        }

        override fun onSleepTimerUpdated(timeRemainingMillis: Long?) {
            sleepTimerPresenter?.updateSleepTimer(timeRemainingMillis)
        }

        // Once the player is invalidated, the screen closes rather than keep showing a dead
        // player.
        override fun onPlayerInvalidated() {
            finish()
        }
    }

    private fun checkPosition() {
        // togglePlay runs when there is no synced position controller, or when its play call
        // yields null.
        syncedAudioPositionController?.play(this, audiobookPlayer) ?: audiobookPlayer.togglePlay()
    }

    override fun onSeek(position: Int) {
        // The seek bar's Int position is widened to Long for the player.
        audiobookPlayer.seekTo(position.toLong())
    }
}
