/*
 * Shows the sleep timer state on a button and lets the user pick a timer length from a bottom
 * sheet. updateSleepTimer writes to a label inside the button view, or in the books-app layout to
 * the button's own text and colour. openSleepTimerDialog builds one cancel row plus one row per
 * preset. Every row goes through selectItem, which turns the minutes into milliseconds, passes the
 * result (or null for cancel) to the selection callback, and then closes the sheet.
 */
package fi.selbenix.audiobooks

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import fi.selbenix.common.Log

class SleepTimerPresenter(
    private val layoutInflater: LayoutInflater,
    private val sleepTimerButton: View,
    private val useBooksAppLayout: Boolean,
    private val selection: (durationMs: Long?) -> Unit
) {
    /**
     * Null in the books-app layout, which makes updateSleepTimer treat sleepTimerButton itself as
     * a Button. Otherwise the button view must contain this label.
     */
    private val sleepTimerLabel = if (useBooksAppLayout) null else
        sleepTimerButton.findViewById<TextView>(R.id.audiobooksSleepTimerLabel)

    /**
     * Preset lengths in minutes, one sheet row each, shown in this order below the cancel row.
     */
    private val durations = listOf(5, 10, 15, 30, 60)

    fun updateSleepTimer(timeRemainingMillis: Long?) {
        // The cast happens only when there is no label, so in the label layout the button may be
        // any View.
        val button = if (sleepTimerLabel == null) sleepTimerButton as Button else null
        val context = sleepTimerButton.context
        if (timeRemainingMillis == null) {
            button?.text = context.getString(R.string.audiobooksOff)
            button?.setTextColor(context.resources.getColor(R.color.audiobooksSleepTimerOff))
            sleepTimerLabel?.visibility = View.GONE
        } else {
            sleepTimerLabel?.visibility = View.VISIBLE
            // Integer division drops the sub-second remainder, so 90500 ms is formatted as 90
            // seconds.
            val timeRemaining = DurationFormatter.formatSeconds((timeRemainingMillis / 1000).toInt())
            button?.text = timeRemaining
            button?.setTextColor(context.resources.getColor(R.color.audiobooksSleepTimerOn))
            sleepTimerLabel?.text = timeRemaining
        }
    }

    fun openSleepTimerDialog(context: Context) {
        // A finishing Activity gets no new sheet, so the method returns without building one.
        if (context is Activity && context.isFinishing) {
            return
        }
        val dialog = BottomSheetDialog(context)
        val parent =
            layoutInflater.inflate(R.layout.empty_sheet_layout, null) as ViewGroup
        run {
            val cancelLayout = layoutInflater.inflate(
                R.layout.audiobooks_sheet_list_item,
                null
            )
            cancelLayout.findViewById<Button>(R.id.sheetListItem).text =
                context.getString(R.string.audiobooksSleepTimerCancel)
            cancelLayout.findViewById<Button>(R.id.sheetListItem).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    selectItem(dialog, null)
                }
            })
            parent.addView(cancelLayout)
        }
        for (minutes in durations) {
            val layout = layoutInflater.inflate(R.layout.audiobooks_sheet_list_item, null)
            layout.findViewById<Button>(R.id.sheetListItem).text = context.getString(
                    R.string.audiobooksSleepTimerDuration, minutes
            )
            layout.findViewById<Button>(R.id.sheetListItem).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View) {
                    selectItem(dialog, minutes)
                }
            })
            parent.addView(layout)
        }
        dialog.setContentView(parent)
        try {
            // Failures to show the sheet are logged and swallowed rather than thrown to the
            // caller.
            dialog.show()
        } catch (ex: Exception) {
            Log.error(ex)
        }
    }

    internal fun selectItem(dialog: BottomSheetDialog, durationMinutes: Int?) {
        if (durationMinutes != null) {
            // For example, 15 minutes gives 15 * 60 * 1000 = 900000 ms. The Long literal makes the
            // multiplication produce a Long.
            selection(durationMinutes * 60 * 1000L)
        } else {
            selection(null)
        }
        dialog.dismiss()
    }
}
