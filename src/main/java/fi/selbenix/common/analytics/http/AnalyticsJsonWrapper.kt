/*
 * Wraps the values handed to Mustache so each variable prints as JSON through toString, while map
 * keys and list sections give wrapped values again.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders its value as JSON. A map's entries resolve to wrapped values in turn, so a template can
 * reach into it with dotted names.
 */
class AnalyticsJsonWrapper(private val value: Any) : AbstractMap<String, Any?>() {
    private val map: Map<*, *>? = value as? Map<*, *>

    /**
     * Rebuilt on each access with the keys turned to strings; a value that is not a map has no
     * entries.
     */
    override val entries: Set<Map.Entry<String, Any?>>
        get() = map?.entries?.associate { (key, entryValue) -> key.toString() to wrapAnalyticsValue(entryValue) }
            ?.entries
            ?: emptySet()

    override fun containsKey(key: String): Boolean = map?.containsKey(key) ?: false

    override fun get(key: String): Any? = wrapAnalyticsValue(map?.get(key))

    override fun toString(): String = analyticsJson(value)
}

/**
 * Renders as a JSON array; a section over it sees each element wrapped.
 */
class AnalyticsJsonWrapperArray(private val values: Iterable<*>) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = values.map { wrapAnalyticsValue(it) }.iterator()

    override fun toString(): String = analyticsJson(values)
}

internal fun wrapAnalyticsValue(value: Any?): Any? = when (value) {
    // These are left as they are so Mustache can call lambdas and treat booleans as section
    // conditions; anything else is wrapped, strings and numbers included.
    null, is Mustache.Lambda, is Boolean -> value
    is Iterable<*> -> AnalyticsJsonWrapperArray(value)
    else -> AnalyticsJsonWrapper(value)
}

/**
 * Numbers and booleans print bare, e.g. 3; other values that are not collections print as an
 * escaped JSON string.
 */
internal fun analyticsJson(value: Any?): String = when (value) {
    null -> "null"
    is Map<*, *> -> JSONObject(value.entries.associate { (key, entryValue) -> key.toString() to entryValue }).toString()
    is Iterable<*> -> JSONArray(value.toList()).toString()
    is Number, is Boolean -> value.toString()
    else -> JSONObject.quote(value.toString())
}
