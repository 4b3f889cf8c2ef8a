/*
 * Checks the dialogs SyncedAudioPositionAlertFactory shows when this device and another device
 * hold different listening positions, and the value each returned stream gives for the button
 * pressed. dialog reads the latest alert and its message. click presses a button and runs the main
 * looper so the stream receives its value.
 */
package fi.selbenix.audiobooks

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SyncedAudioPositionAlertFactoryTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The same positions are used in every prompt; the millisecond times passed with them decide
     * the text shown.
     */
    private val here = Position(0, 95_000, 0.1)
    private val there = Position(2, 20_000, 0.4)

    private fun dialog(): Pair<AlertDialog, String> =
        ShadowAlertDialog.getLatestAlertDialog().let { it to shadowOf(it).message.toString() }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun positionChoiceShowsSecondsOnlyForNearPositions() {
        // 95 000 ms is 1 min 35 s and 200 000 ms is 3 min 20 s; under an hour both times show
        // their seconds.
        val near = SyncedAudioPositionAlertFactory.alertForPositionChoice(PositionChoicePrompt(here, 95_000, there, 200_000), activity)
        val (nearDialog, nearMessage) = dialog()
        assertEquals("You are at 0 h 01 min 35 s on this device and at 0 h 03 min 20 s on another device.", nearMessage)
        // The positive button picks the other device's position, and the negative button picks
        // this device's.
        click(nearDialog, DialogInterface.BUTTON_POSITIVE)
        near.test().assertValue(there)

        // Over an hour, 3 723 000 ms is 1 h 2 min 3 s and shows without seconds as 1 h 02 min; 4
        // 201 000 ms shows as 1 h 10 min.
        val far = SyncedAudioPositionAlertFactory.alertForPositionChoice(PositionChoicePrompt(here, 3_723_000, there, 4_201_000), activity)
        val (farDialog, farMessage) = dialog()
        assertEquals("You are at 1 h 02 min on this device and at 1 h 10 min on another device.", farMessage)
        click(farDialog, DialogInterface.BUTTON_NEGATIVE)
        far.test().assertValue(here)
    }

    @Test
    fun downloadChoicePlaysTheAvailablePositionDownloadsOrIsCancelled() {
        // Both positions are known and this device's is not downloaded, so the dialog offers to
        // resume at the other device's position.
        val prompt = DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable(PositionAndTime(here, 95_000), PositionAndTime(there, 200_000))
        val play = SyncedAudioPositionAlertFactory.alertForDownload(prompt, activity)
        val (playDialog, message) = dialog()
        assertEquals("Your position on this device, 0 h 01 min 35 s, has not been downloaded yet. You can resume at " +
            "0 h 03 min 20 s, where you were on another device.", message)
        assertEquals("Resume", playDialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        click(playDialog, DialogInterface.BUTTON_POSITIVE)
        play.test().assertValue(ListeningDownloadChoicePlay(there))

        val single = DownloadChoiceHaveRemotePositionRemoteUnavailable(PositionAndTime(there, 200_000))
        val download = SyncedAudioPositionAlertFactory.alertForDownload(single, activity)
        val (downloadDialog, singleMessage) = dialog()
        // With a single position, the time shows as minutes and seconds, so 200 000 ms reads 3:20.
        assertEquals("Your position at 3:20 has not been downloaded yet.", singleMessage)
        assertEquals("Play from the beginning", downloadDialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        // Here the negative button chooses to download, while the positive one plays from the
        // beginning.
        click(downloadDialog, DialogInterface.BUTTON_NEGATIVE)
        download.test().assertValue(ListeningDownloadChoiceDownload)

        val cancelled = SyncedAudioPositionAlertFactory.alertForDownload(single, activity)
        // Cancelling the dialog, rather than pressing a button, ends the stream with
        // CloseAlertException.
        dialog().first.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        cancelled.test().assertError(SyncedAudioPositionAlertFactory.CloseAlertException)
    }
}
