/*
 * Parses padding JSON into ElementPadding and keeps unset sides as null, so later steps can tell
 * "not given" apart from 0. ParsedPaddingDeserializer reuses this code and fills the nulls with 0.
 * No Gson context is needed.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

/**
 * Reads a number, used for all four sides, or an object with any of top, right, bottom and left.
 */
internal class ElementPaddingDeserializer : JsonDeserializer<ElementPadding> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ElementPadding {

        if (json is JsonPrimitive && json.isNumber) {
            val value = json.asDouble
            // Shorthand: 8 gives ElementPadding(8.0, 8.0, 8.0, 8.0). A numeric string such as "8"
            // is not a number primitive, so it fails below.
            return ElementPadding(value, value, value, value)
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a number or a JSON object for padding, got $json")
        }
        // Keys other than the four sides are ignored.
        return ElementPadding(side(json, "top"), side(json, "right"), side(json, "bottom"), side(json, "left"))
    }

    /**
     * An absent key or JSON null gives null, so {"top": 4} yields top 4.0 and null for the other
     * three sides. Any other type throws, naming the side.
     */
    private fun side(json: JsonObject, key: String): Double? {
        val value = json.get(key)
        if (value == null || value.isJsonNull) {
            return null
        }
        if (value !is JsonPrimitive || !value.isNumber) {
            throw JsonParseException("Expected a number for padding $key, got $value")
        }
        return value.asDouble
    }
}
