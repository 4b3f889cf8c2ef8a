/*
 * Turns the three JSON shapes of a colour into a ColorVariantsOrReference and throws
 * JsonParseException for anything else. The shape is decided in a fixed order: a string primitive,
 * then an object with ref, then an object with light. The ref object goes back through the Gson
 * context, so ExpressionTreeReference is read by whatever adapter that Gson instance holds for it.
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
 * Reads a colour string (for both themes), an object with light and optional dark, or an object
 * with ref holding an ExpressionTreeReference.
 */
internal class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ColorVariantsOrReference {

        // The context is needed only for ref, but it is demanded first, so even a plain string
        // fails without one.
        context ?: throw JsonParseException("Context required")
        if (json is JsonPrimitive && json.isString) {
            // A plain string such as "#fff" gives Variants("#fff", "#fff").
            return ColorVariantsOrReference.Variants(json.asString, json.asString)
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a string or a JSON object for a colour, got $json")
        }
        // "ref" is checked before "light", so an object holding both keys is read as a reference.
        if (json.has("ref")) {
            val ref = json.get("ref")
            if (!ref.isJsonObject) {
                throw JsonParseException("Expected a JSON object for ref, got $ref")
            }
            return ColorVariantsOrReference.Reference(context.deserialize(ref, ExpressionTreeReference::class.java))
        }
        if (json.has("light")) {
            // light must be a non-null string, so {"light": null} fails here. An object holding
            // only dark, such as {"dark": "#000"}, falls through to the final error.
            val light = colorString(json.get("light"))
                ?: throw JsonParseException("Expected a colour string for light")
            // Without dark, the light colour is used for both themes.
            val dark = colorString(json.get("dark")) ?: light
            return ColorVariantsOrReference.Variants(light, dark)
        }
        // Reached by any object with neither ref nor light, including an empty object.
        throw JsonParseException("Unrecognized ColorVariantsOrReference format")
    }

    /**
     * Gives null for an absent key or a JSON null so the caller can default. A number, boolean,
     * object or array throws.
     */
    private fun colorString(value: JsonElement?): String? {
        if (value == null || value.isJsonNull) {
            return null
        }
        if (value !is JsonPrimitive || !value.isString) {
            throw JsonParseException("Expected a colour string, got $value")
        }
        return value.asString
    }
}
