/*
 * Shows or hides a progress label over a book. The label holds either the completed text or the
 * combined progress as a whole percent. The number and the percent sign are set in separate fonts,
 * which are loaded once when the overlay is built.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.audiobooks.Position
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Log
import kotlin.math.round

class BookProgressOverlay(context: Context) {
    companion object {
        private const val UNIT = "\u200A%"
    }

    /**
     * If getFont throws, the default typeface is used. A null return is not caught here, and the
     * checks in update throw when that happens.
     */
    private val valueFont = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_progress_value)
    } catch (e: Exception) {
        Typeface.DEFAULT
    }
    private val unitFont = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_progress_unit)
    } catch (e: Exception) {
        Typeface.DEFAULT
    }

    fun update(
        containerView: View,
        progressView: TextView,
        epubPosition: PositionMarker?,
        audiobookPosition: Position?,
        isCompleted: Boolean,
        alwaysHide: Boolean
    ) {
        Log.verbose(object : Log.LogMessage {
            override fun message(): String = "Epub position: $epubPosition"
        })
        Log.verbose(object : Log.LogMessage {
            override fun message(): String = "Audiobook position: $audiobookPosition"
        })

        // The container is shown only when hiding is not forced and there is a position or the
        // book is completed. Otherwise it is hidden and the label text is left as it was.
        if (!alwaysHide && (epubPosition != null || audiobookPosition != null || isCompleted)) {
            containerView.visibility = View.VISIBLE
        } else {
            containerView.visibility = View.GONE
            return
        }

        // A completed book always shows the completed string, whatever its positions say.
        progressView.text = if (isCompleted) {
            containerView.resources.getString(R.string.booklibraryui_book_progress_completed)
        } else {
            val progress = BookProgress(epubPosition, audiobookPosition, isCompleted).progress
            // The progress is rounded to a whole percent with round, which rounds halves to even.
            // For example, 0.426 gives "43" and 0.125 gives "12". The hair space keeps the sign
            // visually close to the digits.
            val text = "${round(progress * 100.0).toInt()}$UNIT"
            val spannable = SpannableString(text)
            check(valueFont != null)
            check(unitFont != null)
            spannable.setSpan(Api28TypefaceSpan(valueFont), 0, text.length - UNIT.length, 0)
            spannable.setSpan(Api28TypefaceSpan(unitFont), text.length - UNIT.length, text.length, 0)
            spannable
        }
    }
}
