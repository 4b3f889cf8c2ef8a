/*
 * Each alert is a local broadcast that carries only an action string, so nothing leaves the app
 * and no data goes with it.
 */
package fi.selbenix.booksappui

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Asks the visible main activity, through its AlertReceiver, to show an alert. Without a
 * registered receiver the request is dropped.
 */
object AlertBroadcaster {
    fun entitlementsErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_ENTITLEMENTS_ERROR)

    fun bookOpeningEntitlementsErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_BOOK_OPENING_ENTITLEMENTS_ERROR)

    fun noAccessErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_NO_ACCESS_ERROR)

    fun offlineGracePeriodErrorAlert(context: Context) = send(context, AlertReceiver.ACTION_OFFLINE_GRACE_PERIOD_ERROR)

    private fun send(context: Context, action: String) {
        // LocalBroadcastManager delivers the intent within this process only, to receivers
        // registered for that action.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(action))
    }
}
