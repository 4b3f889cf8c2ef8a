/*
 * Keeps a group of radio buttons acting as a segmented control, drawing the selected button in one
 * font and all others in another. A click on any button restyles the whole group and then passes
 * the clicked button to the callback. Construction checks and styles the initial button but does
 * not call that callback.
 */
package fi.selbenix.booklibraryui.controllers

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.RadioButton
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.booklibraryui.R

internal class SegmentedControlController(
    context: Context,
    private val segments: List<RadioButton>,
    initialCheckedRadioButton: RadioButton,
    onButtonChecked: (RadioButton) -> Unit
) {

    /**
     * Either font stays null if loading throws, and that turns off all restyling in setFonts.
     */
    private val checkedFont = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_segmented_control_checked)
    } catch (ex: Exception) {
        null
    }

    private val uncheckedFont = try {
        ResourcesCompat.getFont(context, R.font.booklibraryui_segmented_control_unchecked)
    } catch (ex: Exception) {
        null
    }

    init {
        segments.forEach { button ->
            button.setOnClickListener { view ->
                setFonts(view)
                onButtonChecked(view as RadioButton)
            }
        }
        // Setting isChecked directly does not fire the click listener, so the fonts are applied by
        // hand on the next line.
        initialCheckedRadioButton.isChecked = true
        setFonts(initialCheckedRadioButton)
    }

    private fun setFonts(selectedButton: View) {
        if (checkedFont == null || uncheckedFont == null || selectedButton !is RadioButton) {
            return
        }

        segments.forEach { button ->
            if (button == selectedButton) {
                button.typeface = checkedFont
            } else {
                button.typeface = uncheckedFont
            }
        }
    }
}
