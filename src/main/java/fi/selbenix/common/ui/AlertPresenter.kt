/*
 * Shows configured alerts one after another. For each alert it decides whether to show it from its
 * nag type, modification time, maximum app version and a stored last-shown time. Closing each
 * dialog starts the next alert, and ALWAYS_QUIT alerts end the process instead.
 */
package fi.selbenix.common.ui

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.appconfig.AlertDescription.NagType
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {

    /**
     * Recurses on the list minus its first element through onComplete, so alerts chain one at a
     * time; an empty list ends the chain.
     */
    fun presentAlerts(context: Context, alerts: List<AlertDescription>, preferencesName: String? = null) {
        val alert = alerts.firstOrNull() ?: return
        val preferences = preferencesName
            ?.let {
                context.getSharedPreferences(it, Context.MODE_PRIVATE)
            }
            ?: PreferenceManager.getDefaultSharedPreferences(context)

        presentAlert(context, preferences, alert) {
            presentAlerts(context, alerts.drop(1), preferencesName)
        }
    }

    private fun presentAlert(context: Context, preferences: SharedPreferences, alert: AlertDescription, onComplete: () -> Unit) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = packageInfo.versionCode
        val maxVersion = alert.maxVersion
        val key = "lastshown " + alert.identifier
        // A stored 0 means the alert was never shown, so a ONCE alert shows and any alert with a
        // modified time after the epoch counts as changed.
        val lastShownTimeMillis: Long = preferences.getLong(key, 0)
        val nowMillis = Date().time
        // ALWAYS alerts are shown again once five minutes have passed since the last showing
        val shouldNagBasedOnTimeElapsed = alert.nagType == NagType.ALWAYS && nowMillis - lastShownTimeMillis > 300_000
        val shouldNagBasedOnHasBeenShown = alert.nagType == NagType.ONCE && lastShownTimeMillis == 0L
        val shouldNagBasedOnForce = alert.nagType == NagType.ALWAYS_QUIT
        val shouldNagBasedOnModification = alert.modified?.time ?: 0L > lastShownTimeMillis

        // The version limit overrides every nag condition: with maxVersion 50 and versionCode 51
        // the alert is skipped.
        if (maxVersion != null && versionCode > maxVersion) {
            onComplete()
        } else if (shouldNagBasedOnTimeElapsed || shouldNagBasedOnHasBeenShown || shouldNagBasedOnForce || shouldNagBasedOnModification) {
            showAlert(context, alert, onComplete)
            // The time is saved when the dialog opens, before the user picks a button.
            preferences.edit().putLong(key, nowMillis).apply()
        } else {
            onComplete()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, onComplete: () -> Unit) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(alertDescription.title)
        val items = alertDescription.buttons.map(AlertDescription.Button::title).toTypedArray()
        // A picked button opens its actionUrl if it has one, then exits the process for
        // ALWAYS_QUIT or moves on to the next alert; cancelling does the same without opening a
        // URL.
        alertDialog.setItems(items) { _, which ->
            alertDescription.buttons[which].actionUrl?.let {
                CommonIntentLauncher.openUrl(it.toString(), context)
            }
            if (alertDescription.nagType == NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete()
            }
        }
        alertDialog.setOnCancelListener {
            if (alertDescription.nagType == NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete()
            }
        }
        alertDialog.create().show()
    }
}
