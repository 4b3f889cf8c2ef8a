/*
 * Builds two playback choice dialogs and wraps each in a Single that settles when the user
 * answers. alertForDownload works out a start position, a button label and a message from the
 * prompt's subtype, then asks whether to play or download. alertForPositionChoice asks whether to
 * keep the saved position or jump to the synced one. Both turn millisecond times into seconds and
 * format them so that both positions share one precision. A cancel fails the Single with
 * CloseAlertException, and an error while building or showing the dialog is logged and passed to
 * reject.
 */
package fi.selbenix.audiobooks

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import fi.selbenix.common.Log
import fi.selbenix.common.rx.Singles
import fi.selbenix.rxjava.Single
import kotlin.math.absoluteValue

object SyncedAudioPositionAlertFactory {
    fun alertForDownload(prompt: DownloadChoicePrompt, activity: Activity): Single<ListeningDownloadChoice> {
        val downloadText = activity.getString(R.string.audiobooks_position_choice_audio_download_choice_button_download)

        // Prompts with one position, or with both positions unavailable, start from
        // Position.beginning. When only one of the two positions is unavailable, playback starts
        // from the other one.
        val startPosition = when (prompt) {
            is DownloadChoiceHaveLocalPositionLocalUnavailable,
            is DownloadChoiceHaveRemotePositionRemoteUnavailable,
            is DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable -> Position.beginning
            is DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable -> prompt.remote.position
            is DownloadChoiceHaveLocalAndRemotePositionsRemoteUnavailable -> prompt.local.position
        }

        // Shows "resume" only when `startPosition` holds the other, still playable, position. This
        // keeps the label consistent with the `when` above.
        val buttonStartResume = when (prompt) {
            is DownloadChoiceHaveLocalPositionLocalUnavailable,
            is DownloadChoiceHaveRemotePositionRemoteUnavailable,
            is DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable ->
                R.string.audiobooks_position_choice_audio_download_choice_button_beginning
            is DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable,
            is DownloadChoiceHaveLocalAndRemotePositionsRemoteUnavailable ->
                R.string.audiobooks_position_choice_audio_download_choice_button_resume
        }

        // Times are in milliseconds and integer division truncates to whole seconds, so 90_500
        // becomes 90. Single-position messages use the default formatSeconds. Two-position
        // messages use formatterForPositions, so both strings have the same precision.
        val message = when (prompt) {
            is DownloadChoiceHaveLocalPositionLocalUnavailable -> {
                val timeString = DurationFormatter.formatSeconds((prompt.local.time / 1000).toInt())
                activity.getString(R.string.audiobooks_position_choice_audio_download_choice_single_unavailable_message, timeString)
            }
            is DownloadChoiceHaveRemotePositionRemoteUnavailable -> {
                val timeString = DurationFormatter.formatSeconds((prompt.remote.time / 1000).toInt())
                activity.getString(R.string.audiobooks_position_choice_audio_download_choice_single_unavailable_message, timeString)
            }
            is DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable -> {
                val format = formatterForPositions(prompt.local.time, prompt.remote.time, activity)
                activity.getString(R.string.audiobooks_position_choice_audio_download_choice_local_unavailable_message, format((prompt.local.time / 1000).toInt()), format((prompt.remote.time / 1000).toInt()))
            }
            is DownloadChoiceHaveLocalAndRemotePositionsRemoteUnavailable -> {
                val format = formatterForPositions(prompt.local.time, prompt.remote.time, activity)
                activity.getString(R.string.audiobooks_position_choice_audio_download_choice_remote_unavailable_message, format((prompt.local.time / 1000).toInt()), format((prompt.remote.time / 1000).toInt()))
            }
            is DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable -> {
                val format = formatterForPositions(prompt.local.time, prompt.remote.time, activity)
                activity.getString(R.string.audiobooks_position_choice_audio_download_choice_both_unavailable_message, format((prompt.local.time / 1000).toInt()), format((prompt.remote.time / 1000).toInt()))
            }
        }

        // The positive button settles with a play choice from startPosition, and the negative
        // button settles with a download choice.
        return Singles.fromClosure { fulfill, reject ->
            try {
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.audiobooks_position_choice_audio_download_title))
                    .setMessage(message)
                    .setPositiveButton(buttonStartResume, DialogInterface.OnClickListener { _, _ ->
                        fulfill(ListeningDownloadChoicePlay(startPosition))
                    })
                    .setNegativeButton(downloadText, DialogInterface.OnClickListener { _, _ ->
                        fulfill(ListeningDownloadChoiceDownload)
                    })
                    .setOnCancelListener(DialogInterface.OnCancelListener {
                        // A cancel, such as the back key, rejects with the shared
                        // CloseAlertException object, so callers can tell a dismissal apart from a
                        // real failure.
                        reject(CloseAlertException)
                    })
                    .create().show()
            } catch (e: Exception) {
                // Exceptions thrown while building or showing the dialog, for example from an
                // activity that can no longer show windows, are logged and forwarded so the Single
                // does not stay pending.
                Log.warn("Error showing alert: $e")
                reject(e)
            }
        }
    }

    /**
     * The elapsed values are in milliseconds. "Jump" resolves to prompt.synced and "stay" resolves
     * to prompt.saved, and the message shows the saved time first, then the synced time.
     */
    fun alertForPositionChoice(prompt: PositionChoicePrompt, activity: Activity): Single<Position> {
        val format = formatterForPositions(prompt.savedElapsed, prompt.syncedElapsed, activity)
        val savedPositionString = format((prompt.savedElapsed / 1000).toInt())
        val syncedPositionString = format((prompt.syncedElapsed / 1000).toInt())
        return Singles.fromClosure { fulfill, reject ->
            try {
                AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.audiobooks_position_choice_audio_title))
                    .setMessage(activity.getString(R.string.audiobooks_position_choice_audio_message, savedPositionString, syncedPositionString))
                    .setPositiveButton(activity.getString(R.string.audiobooks_position_choice_buttons_jump), DialogInterface.OnClickListener { _, _ ->
                        fulfill(prompt.synced)
                    })
                    .setNegativeButton(activity.getString(R.string.audiobooks_position_choice_buttons_stay), DialogInterface.OnClickListener { _, _ ->
                        fulfill(prompt.saved)
                    })
                    .setOnCancelListener(DialogInterface.OnCancelListener {
                        reject(CloseAlertException)
                    })
                    .create().show()
            } catch (e: Exception) {
                Log.warn("Error showing alert: $e")
                reject(e)
            }
        }
    }

    /**
     * Being an object, it is one shared instance that callers can match by identity. Its stack
     * trace is captured once, when it is first created.
     */
    object CloseAlertException : Exception()

    /**
     * Reads the separators and suffixes from resources and delegates to the overload below, which
     * takes plain strings and needs no Activity.
     */
    internal fun formatterForPositions(time1: Long, time2: Long, activity: Activity): (Int) -> String {
        val hoursSeparator = activity.getString(R.string.audiobooks_position_choice_time_format_hours_separator)
        val minutesSeparator = activity.getString(R.string.audiobooks_position_choice_time_format_minutes_separator)
        val minutesSuffix = activity.getString(R.string.audiobooks_position_choice_time_format_minutes_suffix)
        val secondsSuffix = activity.getString(R.string.audiobooks_position_choice_time_format_seconds_suffix)

        return SyncedAudioPositionAlertFactory.formatterForPositions(time1, time2, hoursSeparator, minutesSeparator, minutesSuffix, secondsSuffix)
    }

    internal fun formatterForPositions(
        time1: Long,
        time2: Long,
        hoursSeparator: String,
        minutesSeparator: String,
        minutesSuffix: String,
        secondsSuffix: String
    ): (Int) -> String {
        // For example, 600_000 and 420_000 differ by 180_000, which is at most 300_000, so seconds
        // are shown. 600_000 and 200_000 differ by 400_000, so seconds are dropped and
        // minutesSuffix ends the minutes instead of minutesSeparator. A difference of exactly
        // 300_000 still shows seconds.
        val durationDiff = (time1 - time2).absoluteValue
        // Seconds are only shown when the two positions are within five minutes of each other
        val includeSeconds = durationDiff <= (60 * 5).toLong() * 1000
        // The returned lambda takes seconds, not milliseconds, and keeps the precision chosen from
        // the two times, so every value it formats looks alike. Hours are never padded.
        return { timeSeconds ->
            DurationFormatter.formatSeconds(
                totalSeconds = timeSeconds,
                hoursSeparator = hoursSeparator,
                minutesSeparator = if (includeSeconds) minutesSeparator else minutesSuffix,
                shortHours = false,
                secondsSuffix = secondsSuffix,
                showSeconds = includeSeconds,
                paddHours = false
            )
        }
    }
}
