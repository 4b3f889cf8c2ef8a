/*
 * Analytics event with a fixed name, attributes added one by one, and an optional activity.
 */
package fi.selbenix.common.analytics

import android.app.Activity
import androidx.collection.SimpleArrayMap

/**
 * A named analytics event with its attributes, and the activity it happened in when known.
 */
class Event private constructor(val name: String) {
    var attributes: SimpleArrayMap<String, Any?>? = null
        private set

    var activity: Activity? = null

    /**
     * The map is made on first use, so attributes stays null until then; a repeated key replaces
     * its value.
     */
    fun setAttribute(key: String, value: Any?) {
        (attributes ?: SimpleArrayMap<String, Any?>().also { attributes = it }).put(key, value)
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event = Event(name)
    }
}
