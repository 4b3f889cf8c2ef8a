/*
 * Decides whether an appconfig alert should be shown, shows it as a dialog whose items are the
 * alert's buttons, and otherwise calls onComplete when the flow ends. The last display time of
 * each alert identifier is kept in the named SharedPreferences, so whether it shows again depends
 * on those stored timestamps. A quit-type alert ends the process instead of completing.
 */
package fi.selbenix.booklibraryui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.util.Date
import kotlin.system.exitProcess

object AlertPresenter {

    fun presentAlert(
        context: Context,
        preferencesName: String,
        alertDescription: AlertDescription?,
        onComplete: (() -> Unit)? = null,
    ) {
        val sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        if (alertDescription == null) {
            Log.debug(logMessage("No alert to present."))
            onComplete?.invoke()
            return
        }
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val maxVersion = alertDescription.maxVersion
        val lastShownSharedPreferencesEntry = "lastshown ${alertDescription.identifier}"
        // A missing entry reads as 0, which is how the ONCE rule recognises a never-shown alert;
        // for ALWAYS, a 0 makes the five-minute gap trivially exceeded.
        val lastShownTime = sharedPreferences.getLong(lastShownSharedPreferencesEntry, 0)
        val now = Date().time

        // ALWAYS: at most every five minutes, ONCE: only if never shown, ALWAYS_QUIT: every time.
        val doIt = ((alertDescription.nagType == AlertDescription.NagType.ALWAYS) && (now - lastShownTime > 5 * 60 * 1000))
            || ((alertDescription.nagType == AlertDescription.NagType.ONCE) && (lastShownTime == 0L))
            || ((alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT))

        // The version cap wins over the nag rules: with maxVersion 10 and installed versionCode
        // 11, the alert is skipped even for ALWAYS_QUIT.
        if (maxVersion != null && versionCode > maxVersion) {
            onComplete?.invoke()
        } else if (doIt) {
            showAlert(context, alertDescription, onComplete)
            // The timestamp is stored when the dialog is opened, not when a button is chosen.
            sharedPreferences.edit().putLong(lastShownSharedPreferencesEntry, now).apply()
        } else {
            onComplete?.invoke()
        }
    }

    private fun showAlert(context: Context, alertDescription: AlertDescription, onComplete: (() -> Unit)?) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(alertDescription.title)

        val items = alertDescription.buttons.map { it.title }.toTypedArray()
        // Index i maps straight back into buttons, since items was built from the same list in the
        // same order.
        builder.setItems(items) { _, i ->
            val button = alertDescription.buttons[i]
            val actionURL = button.actionUrl
            if (actionURL != null) {
                CommonIntentLauncher.openUrl(actionURL.toString(), context)
            }

            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete?.invoke()
            }
        }
        // Backing out of the dialog is treated like choosing a button without a URL.
        builder.setOnCancelListener {
            if (alertDescription.nagType == AlertDescription.NagType.ALWAYS_QUIT) {
                exitProcess(0)
            } else {
                onComplete?.invoke()
            }
        }

        builder.create().show()
    }

    private fun logMessage(value: String) = object : Log.LogMessage {
        override fun message() = value
    }
}
