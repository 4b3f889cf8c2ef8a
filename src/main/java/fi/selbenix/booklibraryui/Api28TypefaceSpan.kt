/*
 * A span that sets its one typeface both when the text is measured and when it is drawn.
 */
package fi.selbenix.booklibraryui

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets a Typeface on the spanned text, which TypefaceSpan itself does only from API 28 on.
 */
internal class Api28TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        paint.typeface = typeface
    }

    /**
     * Setting the typeface here too keeps the measured widths in line with the glyphs that are
     * drawn.
     */
    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}
