/*
 * Reads a string field, returning null when it is missing or blank.
 */
package fi.selbenix.common.extensions

import org.json.JSONObject

fun JSONObject.nonEmptyString(key: String): String? {
    val value: String? = optString(key, null)
    return if (value.isNullOrBlank()) null else value
}
