/*
 * Shows an entitlement, access or offline grace period error alert on its activity when a matching
 * app-local broadcast arrives. Registration happens in the constructor, so onDestroy must be
 * called to unregister, or the receiver stays registered and keeps the activity referenced.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class AlertReceiver(private val activity: Activity) {
    companion object {
        /**
         * Senders must use these constants exactly, since both the filter and the dispatch below
         * match on the full action string.
         */
        private const val prefix: String = "com.suomalainen.android.AlertPresenter"
        const val ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR: String = prefix + ".bookOpeningEntitlementsError"
        const val ACTION_ENTITLEMENTS_ERROR: String = prefix + ".entitlementsError"
        const val ACTION_NO_ACCESS_ERROR: String = prefix + ".noAccessError"
        const val ACTION_OFFLINE_GRACE_PERIOD_ERROR: String = prefix + ".offlineGracePeriodError"
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or action is ignored, and an action outside the four has no matching
            // branch.
            intent?.action?.let {
                when (it) {
                    ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR -> Alerts.bookOpeningEntitlementsErrorAlert(activity)
                    ACTION_ENTITLEMENTS_ERROR -> Alerts.entitlementsErrorAlert(activity)
                    ACTION_NO_ACCESS_ERROR -> Alerts.noAccessErrorAlert(activity)
                    ACTION_OFFLINE_GRACE_PERIOD_ERROR -> Alerts.offlineGracePeriodErrorAlert(activity)
                }
            }
        }
    }

    /**
     * Must list the same four actions as the when above; an action missing here never reaches
     * onReceive.
     */
    init {
        val filter = IntentFilter(ACTION_ENTITLEMENTS_ERROR)
        filter.addAction(ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR)
        filter.addAction(ACTION_NO_ACCESS_ERROR)
        filter.addAction(ACTION_OFFLINE_GRACE_PERIOD_ERROR)
        LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, filter)
    }

    fun onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(broadcastReceiver)
    }
}
