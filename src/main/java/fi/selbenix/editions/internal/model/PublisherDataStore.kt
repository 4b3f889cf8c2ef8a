/*
 * Stores one PublisherData as Gson JSON text under a single SharedPreferences key and parses it
 * back on read. Writes use apply(), so they are asynchronous, and a missing key yields null.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import com.google.gson.Gson

internal class PublisherDataStore(
        private val sharedPreferences: SharedPreferences
) {
    fun setPublisherData(serviceInfo: PublisherData?) {
        val json = Gson().toJson(serviceInfo)
        sharedPreferences.edit().putString(PUBLISHER_DATA_KEY, json).apply()
    }

    fun getPublisherData(): PublisherData? {
        val json = sharedPreferences.getString(PUBLISHER_DATA_KEY, null)
        return json?.let { Gson().fromJson(json, PublisherData::class.java) }
    }

    companion object {
        private const val PUBLISHER_DATA_KEY = "fi.selbenix.maggio.library.UserProfile.publisherData"
    }
}
