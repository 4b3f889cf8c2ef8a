/*
 * Keeps the app config JSON in the default shared preferences, along with its parsed form, for the
 * whole process. configure must run first: it loads and parses any stored JSON, and setAppConfig
 * does nothing until it has.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import fi.selbenix.common.Log

object AppconfigHolder {

    private var preferences: SharedPreferences? = null

    var appconfig: Appconfig? = null
        private set

    var appconfigJsonString: String? = null
        private set

    /**
     * Only the first call takes effect; later calls log a warning and keep the existing state.
     */
    fun configure(context: Context) {
        if (preferences != null) {
            Log.warn { "Class already configured." }
            return
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        appconfigJsonString = preferences?.getString("almatalentkirjatappconfig", null)
        appconfig = parseAppconfig(this.appconfigJsonString)
    }

    fun setAppConfig(json: String) {
        val localPrefs = preferences
        if (localPrefs == null) {
            Log.warn { "Class not configured." }
            return
        }
        localPrefs.edit().putString("almatalentkirjatappconfig", json).apply()
        appconfigJsonString = json
        appconfig = parseAppconfig(json)
    }

    private val gson = GsonProvider.defaultGson

    /**
     * A missing string gives null, and malformed JSON is logged and also gives null, so appconfig
     * is null whenever parsing fails.
     */
    private fun parseAppconfig(appconfigJson: String?): Appconfig? {
        return try {
            gson.fromJson(appconfigJson, Appconfig::class.java)
        } catch (exception: Exception) {
            Log.error(exception)
            return null
        }

    }

}
