/*
 * Lets the user pick a playback speed from a bottom sheet that lists each entry of
 * PlaybackSpeedProvider.speeds in that order. Clicking a row calls selectSpeed, which passes the
 * chosen speed to the selection callback and then dismisses the sheet.
 */
package fi.selbenix.audiobooks

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.common.Log

class SpeedSelectionPresenter(
    private val layoutInflater: LayoutInflater,
    private val selection: (playbackSpeed: PlaybackSpeed) -> Unit
) {
    fun openSpeedSelectionDialog(context: Context) {
        // Returns without building a dialog when the Activity is already finishing.
        if (context is Activity && context.isFinishing) {
            return
        }
        val dialog = BottomSheetDialog(context)
        val parent =
            layoutInflater.inflate(R.layout.empty_sheet_layout, null) as ViewGroup
        for (playbackSpeed in PlaybackSpeedProvider.speeds) {
            val layout = layoutInflater.inflate(R.layout.audiobooks_sheet_list_item, null)
            layout.findViewById<Button>(R.id.sheetListItem).text = playbackSpeed.stringValue
            layout.findViewById<Button>(R.id.sheetListItem).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    selectSpeed(dialog, playbackSpeed)
                }
            })
            parent.addView(layout)
        }
        dialog.setContentView(parent)
        try {
            // Exceptions from showing the sheet are logged, not rethrown.
            dialog.show()
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }

    internal fun selectSpeed(dialog: BottomSheetDialog, playbackSpeed: PlaybackSpeed) {
        // The callback runs before dismiss, so the sheet is still open while it runs.
        selection(playbackSpeed)
        dialog.dismiss()
    }
}
