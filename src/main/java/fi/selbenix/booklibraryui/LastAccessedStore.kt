/*
 * Stores the time of the last access for each GUID in private preferences as milliseconds since
 * 1970, and reads it back as a Date.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.util.Date

class LastAccessedStore(context: Context) {
    private val preferences = context.getSharedPreferences("fi.selbenix.booklibraryui.LastAccessedStore", Context.MODE_PRIVATE)

    fun lastAccessDate(guid: Guid): Date? {
        // A stored value of -1 marks a missing entry, and any negative value is also read as null.
        val msSince1970 = preferences.getLong(guid.toString(), -1)
        return if (msSince1970 >= 0) Date(msSince1970) else null
    }

    fun setLastAccessDate(guid: Guid) {
        val now = Date()

        Log.debug(object : Log.LogMessage {
            override fun message(): String = "Setting last access date for '$guid' to '$now'"
        })
        preferences.edit().putLong(guid.toString(), now.time).apply()
    }
}
