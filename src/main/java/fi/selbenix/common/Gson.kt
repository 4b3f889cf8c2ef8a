/*
 * Extension helpers for reading Gson trees. The nullable variants return null when a value is
 * missing or has another JSON type. tryObjectWithName throws JsonParseException instead.
 */
package fi.selbenix.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive

/**
 * Numbers and booleans give null here rather than their text form.
 */
fun JsonPrimitive.getStringValueOrNull(): String? = if (isString) asString else null

fun JsonElement.getStringValueOrNull(): String? = (this as? JsonPrimitive)?.getStringValueOrNull()

fun JsonObject.tryObjectWithName(name: String): JsonObject {
    if (!has(name)) {
        throw JsonParseException("Expected to find array with name $name in $this")
    }
    return (get(name) as? JsonObject) ?: throw JsonParseException("Expected value with name $name in $this to be an object")
}

inline private fun <reified T: Any?> JsonObject.valueWithName(name: String): T = get(name) as T

/**
 * A JsonNull or absent member also gives null, since neither is a JsonArray.
 */
fun JsonObject.arrayWithName(name: String): JsonArray? = get(name) as? JsonArray

fun JsonObject.objectWithName(name: String): JsonObject? = get(name) as? JsonObject
