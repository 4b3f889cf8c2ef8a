/*
 * Reads each optional text-style key, checks its type by hand, and leaves absent or null keys as
 * null. fontStyle and color are handed to the Gson context, so FontStyle relies on its
 * SerializedName names. Keys other than the four are ignored.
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
 * Reads an object with the optional keys fontFamily, fontSize, fontStyle and color.
 */
internal class TextStyleDeserializer : JsonDeserializer<TextStyle> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TextStyle {

        // Checked before any key is read, so even {} fails without a context.
        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for TextStyle, got $json")
        }

        val fontFamily = present(json, "fontFamily")?.let {
            if (it !is JsonPrimitive || !it.isString) {
                throw JsonParseException("Expected a string for fontFamily, got $it")
            }
            it.asString
        }
        // Integers are accepted, so 14 gives 14.0. A numeric string such as "14" throws.
        val fontSize = present(json, "fontSize")?.let {
            if (it !is JsonPrimitive || !it.isNumber) {
                throw JsonParseException("Expected a number for fontSize, got $it")
            }
            it.asDouble
        }
        val fontStyle = present(json, "fontStyle")?.let {
            if (it !is JsonPrimitive || !it.isString) {
                throw JsonParseException("Expected a string for fontStyle, got $it")
            }
            // Gson's enum adapter gives null for a name it does not know.
            context.deserialize<FontStyle?>(it, FontStyle::class.java)
                ?: throw JsonParseException("Unknown fontStyle $it")
        }
        // There is no type check here; it is left to the adapter the context uses for
        // ColorVariantsOrReference.
        val color = present(json, "color")?.let {
            context.deserialize<ColorVariantsOrReference>(it, ColorVariantsOrReference::class.java)
        }
        return TextStyle(fontFamily, fontSize, fontStyle, color)
    }

    /**
     * A JSON null counts as absent.
     */
    private fun present(json: JsonObject, key: String): JsonElement? =
        json.get(key)?.takeUnless { it.isJsonNull }
}
