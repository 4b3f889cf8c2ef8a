/*
 * Opens a link with an ACTION_VIEW intent, from an activity or from any other context.
 */
package fi.selbenix.common

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object CommonIntentLauncher {
    /**
     * Opens the address in the app that handles it; with none, the failure is logged.
     */
    fun openUrl(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.error("No app opens $url", e)
        }
    }
}
