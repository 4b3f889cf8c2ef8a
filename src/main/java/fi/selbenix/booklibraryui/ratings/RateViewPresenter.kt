/*
 * Shows a dialog where a user with a token picks a star rating for the book identified by `guid`
 * and posts it through `RatingsProvider`. `present` checks for a token, inflates the layout and
 * fills in any existing rating. It then shows the dialog and wires the positive button to
 * `sendRating`. That button stays enabled only while the bar reaches the configured minimum.
 * `sendRating` locks the controls and shows a spinner while posting; on success it logs the event
 * and dismisses, and on failure it unlocks the controls and shows a toast. The `dialog` field is
 * shared by all three methods and only holds a value once the dialog has been shown.
 */
package fi.selbenix.booklibraryui.ratings

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.common.Guid
import fi.selbenix.common.shared.TokenProvider
import kotlinx.android.synthetic.main.booklibraryui_rate_book.view.*
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class RateViewPresenter(
  private val ratingsProvider: RatingsProvider,
  private val guid: Guid,
  private val bookEventLogger: BookEventLogger?,
  private val tokenProvider: TokenProvider
) {
  /**
   * Set by `present` and cleared after a successful send; `checkIfRatingCanBeSent` and
   * `sendRating` reach the buttons through it.
   */
  private var dialog: AlertDialog? = null

  fun present(activity: Activity?, userRating: Int?) {
    // Without a token no dialog is shown, only a short toast.
    if (activity == null) return

    if (!tokenProvider.hasToken) {
      Toast.makeText(activity,
              R.string.booklibraryui_detail_rate_not_logged_in,
              Toast.LENGTH_SHORT).show()
      return
    }

    val contentView = activity.findViewById<ViewGroup>(android.R.id.custom)
    // If `contentView` is null, `inflate` returns the inflated layout itself; otherwise it returns
    // the container with the layout attached.
    val view = LayoutInflater
            .from(activity)
            .inflate(R.layout.booklibraryui_rate_book, contentView)
    if (userRating != null) {
      view.booklibraryuiRateBookRating.rating = userRating.toFloat()
    }
    val builder = AlertDialog.Builder(activity)

    builder.setView(view)
    builder.setPositiveButton(view.resources.getString(R.string.booklibraryui_detail_rate_book_send)) { dialog, which ->
      // Replaced by the button's own click listener once the dialog is shown
    }
    builder.setNegativeButton(view.resources.getString(R.string.booklibraryui_delete_books_alert_cancel)) { dialog, which -> }

    dialog = builder.show()

    // Setting the listener on the shown button, instead of through the builder, keeps the dialog
    // open while the upload runs.
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
      sendRating(view)
    }

    // Must run after `show()`, because `getButton` only returns the buttons once the dialog is
    // shown.
    checkIfRatingCanBeSent(view)

    view.booklibraryuiRateBookRating.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, _, _ ->
      checkIfRatingCanBeSent(view)
    }
  }

  private fun sendRating(view: View) {
    view.booklibraryuiRateBookSpinner.visibility = View.VISIBLE
    view.booklibraryuiRateBookRating.isEnabled = false
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false

    // `toInt` truncates, so a bar value of 3.5 is sent as 3.
    val rating = view.booklibraryuiRateBookRating.rating.toInt()

    // `alwaysUi` runs on both success and failure, so the spinner is hidden either way.
    ratingsProvider.postRating(guid, rating).alwaysUi {
      view.booklibraryuiRateBookSpinner.visibility = View.INVISIBLE
    }.successUi {
      bookEventLogger?.logEvent("Did review book", guid,
              attributes = mapOf("BookReview" to rating.toString()))
      dialog?.dismiss()
      dialog = null
    }.failUi {
      // Failure restores the controls that were disabled above, so the user can retry.
      dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
      view.booklibraryuiRateBookRating.isEnabled = true
      Toast.makeText(
              view.context,
              R.string.booklibraryui_detail_rate_book_failed,
              Toast.LENGTH_SHORT).show()
    }
  }

  private fun checkIfRatingCanBeSent(view: View) {
    val minimumRating = view.resources.getInteger(R.integer.booklibraryui_book_rating_minimum)
    // For example, with a minimum of 1, an empty bar (0.0) keeps Send disabled.
    dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = view.booklibraryuiRateBookRating.rating >= minimumRating
  }
}
