/*
 * Builds and shows the app's error dialogs for a given activity. The app content fetch alert ends
 * the process once it is dismissed in any way, while the others only close. Two alerts use the
 * platform dialog builder with resource IDs inside tryCatch, and the rest use the AppCompat
 * builder with resolved strings.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

import fi.selbenix.common.tryCatch
import kotlin.system.exitProcess

object Alerts {
    /**
     * Both the OK button and cancelling call exitProcess(0), so the app cannot continue past this
     * alert.
     */
    fun appContentFetchErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.app_content_fetch_error_title))
            .setPositiveButton(activity.getString(R.string.ok)) { _: DialogInterface, _: Int -> exitProcess(0) }
            .setOnCancelListener { exitProcess(0) }
            .create()
            .show()
    }

    /**
     * OK only dismisses the dialog; no cancel listener is set, so cancelling also just closes it.
     */
    fun entitlementsErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.entitlements_error_title))
            .setMessage(activity.getString(R.string.entitlements_error_message))
            .setPositiveButton(activity.getString(R.string.ok)) { _: DialogInterface, _: Int -> }
            .create()
            .show()
    }

    fun bookOpeningEntitlementsErrorAlert(activity: Activity) {
        tryCatch {
            // Uses the platform builder rather than the AppCompat one imported above, and passes
            // resource IDs instead of resolved strings.
            android.app.AlertDialog.Builder(activity).run {
                setTitle(R.string.book_opening_entitlements_error_title)
                setMessage(R.string.book_opening_entitlements_error_message)
                setPositiveButton(R.string.ok) { _: DialogInterface, _: Int -> }
                // The builder's show creates the dialog and displays it in one call.
                show()
            }
        }
    }

    fun noAccessErrorAlert(activity: Activity) {
        tryCatch {
            android.app.AlertDialog.Builder(activity).run {
                setTitle(R.string.book_opening_no_access_title)
                setMessage(R.string.book_opening_no_access_message)
                setPositiveButton(R.string.ok) { _: DialogInterface, _: Int -> }
                show()
            }
        }
    }

    /**
     * Like the entitlements alert, this has no effect beyond being dismissed.
     */
    fun offlineGracePeriodErrorAlert(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.offline_grace_period_error_title))
            .setMessage(activity.getString(R.string.offline_grace_period_error_message))
            .setPositiveButton(activity.getString(R.string.ok)) { _: DialogInterface, _: Int -> }
            .create()
            .show()
    }
}
