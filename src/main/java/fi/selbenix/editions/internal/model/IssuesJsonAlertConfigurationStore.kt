/*
 * Stores one AlertConfiguration as Gson JSON text under a single SharedPreferences key and reads
 * it back. Writes go through apply(), so they are asynchronous, and a key that was never written
 * reads back as null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import com.google.gson.Gson

internal class IssuesJsonAlertConfigurationStore(
        private val sharedPreferences: SharedPreferences
) {
    fun setAlertConfiguration(alertConfiguration: AlertConfiguration?) {
        val json = Gson().toJson(alertConfiguration)
        sharedPreferences.edit().putString(ALERT_CONFIG_KEY, json).apply()
    }

    fun getAlertConfiguration(): AlertConfiguration? {
        val json = sharedPreferences.getString(ALERT_CONFIG_KEY, null)
        return json?.let { Gson().fromJson(json, AlertConfiguration::class.java) }
    }

    companion object {
        private const val ALERT_CONFIG_KEY = "lastIssuesJsonAlertKey"
    }
}
