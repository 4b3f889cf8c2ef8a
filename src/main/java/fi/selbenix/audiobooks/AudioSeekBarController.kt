/*
 * Keeps a seek bar and three time labels in step with audio playback. Each playback state update
 * moves the bar to the reported position. While playing, it also runs a linear animator from there
 * to the end, timed by playback speed, so the bar moves without further updates. Animation ticks
 * and user drags both go through updateLabels, which redraws only when the whole-second value
 * changes and passes book-wide progress to the TotalProgressListener. A touch drag stops the
 * animation, and the final position goes to SeekListener on release.
 */
package fi.selbenix.audiobooks

import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.media.session.PlaybackStateCompat
import android.view.animation.LinearInterpolator
import android.widget.SeekBar
import android.widget.TextView
import fi.selbenix.common.Log

class AudioSeekBarController(
    private val seekBar: SeekBar,
    private val listener: SeekListener,
    private val totalProgressListener: TotalProgressListener,
    private val positionLabel: TextView,
    private val remainingLabel: TextView,
    private val totalRemainingLabel: TextView
) {

    /**
     * Uses the same unit as the bar's progress; updateLabels divides both by 1000 before
     * formatting them as seconds.
     */
    var duration: Long
        get() = seekBar.max.toLong()
        set(value) {
            seekBar.max = value.toInt()
            // The remaining time changes with the maximum, so the position labels are written again.
            cachedPosition = -1
            updateLabels()
        }

    var isStreaming: Boolean = true
        set(isStreaming) {
            field = isStreaming
            // Seeking by touch is turned off while streaming.
            seekBar.isEnabled = !isStreaming
        }

    // Backing variable to avoid unnecessary TextView updates.
    private var cachedPosition: Int = -1
    /**
     * Whole-second cache for the book-wide remaining label; -1 makes the first update write it.
     */
    private var cachedTotalRemainingDuration: Int = -1

    /**
     * True during a touch drag, so animation ticks stop overwriting the position the user is
     * choosing.
     */
    private var isTracking: Boolean = false
    private var progressAnimator: ValueAnimator? = null
    private var lastState: PlaybackStateCompat? = null
    /**
     * Book-wide seconds passed in by playbackStateChanged; the total label and listener update
     * only while the remaining value is positive.
     */
    private var previousTocEntriesDuration: Int = -1
    private var remainingTocEntriesDuration: Int = -1

    init {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                updateLabels()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The position is reported once, on release, not on each progress change during
                // the drag.
                listener.onSeek(this@AudioSeekBarController.seekBar.progress)
                isTracking = false
            }
        })
    }

    fun playbackStateChanged(
        state: PlaybackStateCompat?,
        previousTocEntriesDuration: Int,
        remainingTocEntriesDuration: Int
    ) {
        // The old animator is dropped first, so two animators never drive the bar at once.
        progressAnimator?.cancel()
        progressAnimator = null

        val position = (state?.position ?: 0L).toInt()
        seekBar.progress = position

        if (state?.state == PlaybackStateCompat.STATE_PLAYING) {
            // Example: max 60000, position 15000 and speed 1.5 give (60000 - 15000) / 1.5 = 30000
            // ms, so the bar reaches the end at the playback rate.
            val duration = (seekBar.max - position) / state.playbackSpeed
            Log.verbose {"animation time: $duration"}
            if (duration >= 0) {
                progressAnimator = ValueAnimator.ofInt(
                    position,
                    seekBar.max
                ).setDuration(duration.toLong()).also {
                    it.interpolator = LinearInterpolator()
                    it.addUpdateListener { animation ->
                        onAnimationUpdate(animation)
                    }
                }
                progressAnimator?.start()
            } else {
                Log.warn {"Duration is negative"}
            }
        }

        this.previousTocEntriesDuration = previousTocEntriesDuration
        this.remainingTocEntriesDuration = remainingTocEntriesDuration
        this.lastState = state
        updateLabels()
    }

    private fun onAnimationUpdate(animation: ValueAnimator?) {
        if (isTracking) {
            // The first tick after a drag starts cancels the animator; only the next
            // playbackStateChanged starts a new one.
            animation?.cancel()
            return
        }
        seekBar.progress = (((animation?.animatedValue ?: 0)) as Int?)!!
        updateLabels()
    }

    /*
     * Label update that skips string formatting when the displayed values have not changed.
     */
    private fun updateLabels() {
        val currentPosition = seekBar.progress / 1000
        val duration = seekBar.max / 1000
        if (currentPosition != cachedPosition) {
            positionLabel.text = DurationFormatter.formatSeconds(currentPosition)
            remainingLabel.text = "-" + DurationFormatter.formatSeconds(
                duration - currentPosition
            )
            cachedPosition = currentPosition
        }

        if (remainingTocEntriesDuration > 0) {
            // Example: 3600 remaining seconds at position 120 s gives 3480 s left.
            val totalRemainingDuration = remainingTocEntriesDuration - currentPosition
            if (totalRemainingDuration != cachedTotalRemainingDuration) {
                val context: Context = totalRemainingLabel.context
                val formattedTime = DurationFormatter.formatSeconds(
                    totalRemainingDuration,
                    context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
                    context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator),
                )
                totalRemainingLabel.text = context.getString(
                    R.string.audiobooksTotalTimeRemaining,
                    formattedTime
                )
                cachedTotalRemainingDuration = totalRemainingDuration
                // This fires only when the whole-second remaining value changes, not on every
                // animation tick.
                totalProgressListener.onUpdate(
                    currentPosition + previousTocEntriesDuration,
                    totalRemainingDuration
                )
            }
        }
        // The label is dimmed whenever the last state is not playing, including when no state has
        // been given.
        totalRemainingLabel.isEnabled = lastState?.state == PlaybackStateCompat.STATE_PLAYING
    }

    interface SeekListener {
        fun onSeek(position: Int)
    }

    interface TotalProgressListener {
        fun onUpdate(totalProgress: Int, totalRemainingDuration: Int)
    }
}
