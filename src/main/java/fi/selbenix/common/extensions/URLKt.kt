/*
 * Splits a URL's query into ordered key/value pairs, keeping duplicates and not percent-decoding.
 */
package fi.selbenix.common.extensions

import fi.selbenix.common.Log

import java.net.URL

fun URL.queryParams(): List<QueryKeyValuePair> {
    val params = mutableListOf<QueryKeyValuePair>()
    if (query.isNullOrBlank()) {
        return params
    }
    for (component in query.split("&")) {
        val keyValuePair = component.split("=")
        if (keyValuePair.size > 2) {
            Log.warn("Unsupported component size: ${keyValuePair.size} ($component)")
        } else {
            val key = keyValuePair[0]
            // For "a=1&b&c=" this yields (a,"1"), (b,null), (c,"").
            val value = if (keyValuePair.size == 2) keyValuePair[1] else null
            params += QueryKeyValuePair(key, value)
        }
    }
    return params
}
