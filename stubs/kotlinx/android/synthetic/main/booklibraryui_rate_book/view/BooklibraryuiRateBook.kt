/*
 * Stand-in for what the retired Kotlin Android Extensions plugin generated for the layout
 * booklibraryui_rate_book: its views as properties of a View, looked up by id.
 */
package kotlinx.android.synthetic.main.booklibraryui_rate_book.view

import android.view.View
import android.widget.ProgressBar
import android.widget.RatingBar
import fi.selbenix.booklibraryui.R

val View.booklibraryuiRateBookRating: RatingBar
    get() = findViewById(R.id.booklibraryuiRateBookRating)

val View.booklibraryuiRateBookSpinner: ProgressBar
    get() = findViewById(R.id.booklibraryuiRateBookSpinner)
