/*
 * Holds the one appconfig URL for the process. configure must run before appconfigUrl is read,
 * because reading a lateinit property before it is set throws.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.preference.PreferenceManager
import fi.selbenix.common.R
import java.net.URL

/**
 * The appconfig address: the setting "appconfig_url" in the default preferences, else the app's
 * resource richie_appconfig_url, with {package} replaced by the package name.
 */
object UrlProvider {
    const val APPCONFIG_URL_SETTING = "appconfig_url"

    lateinit var appconfigUrl: URL
        private set

    fun configure(context: Context, packageName: String) {
        val template = PreferenceManager.getDefaultSharedPreferences(context).getString(APPCONFIG_URL_SETTING, null)
            ?: context.getString(R.string.richie_appconfig_url)
        // Every {package} is replaced, so the template x/{package}/y with package a.b becomes
        // x/a.b/y. A malformed result makes URL throw out of configure.
        appconfigUrl = URL(template.replace("{package}", packageName))
    }
}
