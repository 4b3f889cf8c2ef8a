/*
 * Builds a LayoutSpecification from one object, checking shapes before handing each font, fragment
 * and the body to the Gson context. body is mandatory, while fonts and fragments default to empty
 * lists, so callers never see null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads an object with a required body and optional fonts and fragments arrays (empty when absent).
 */
internal class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LayoutSpecification {

        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutSpecification, got $json")
        }
        val body = json.get("body")
        if (body == null || body.isJsonNull) {
            throw JsonParseException("Expected a body for LayoutSpecification")
        }
        // Arguments are evaluated in order, so fonts are parsed, and can fail, before fragments
        // and body.
        return LayoutSpecification(
            objectList(json, "fonts", context, FontFamily::class.java),
            objectList(json, "fragments", context, FragmentLayout::class.java),
            context.deserialize(body, TemplateBody::class.java),
        )
    }

    /**
     * {} or {"fonts": null} gives an empty list. {"fonts": {}} throws, because a single object is
     * not wrapped into a list.
     */
    private fun <T> objectList(
        json: JsonObject,
        key: String,
        context: JsonDeserializationContext,
        type: Class<T>,
    ): List<T> {
        val value = json.get(key)
        if (value == null || value.isJsonNull) {
            return emptyList()
        }
        if (!value.isJsonArray) {
            throw JsonParseException("Expected a JSON array for $key, got $value")
        }
        // Each element is checked because the context returns null for a JSON null element, which
        // would leave a null inside a non-null list.
        return value.asJsonArray.map {
            if (!it.isJsonObject) {
                throw JsonParseException("Expected a JSON object in $key, got $it")
            }
            context.deserialize<T>(it, type)
        }
    }
}
