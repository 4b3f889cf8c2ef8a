/*
 * Opens a URL in a browser Custom Tab that uses the app's toolbar colours and shows the page
 * title; the java.net.URL is turned into an Android Uri through its string form.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    fun openWebView(activity: Activity, url: URL) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor))
        builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.setShowTitle(true)
        val customTabsIntent = builder.build()
        customTabsIntent.launchUrl(activity, Uri.parse(url.toString()))
    }
}
