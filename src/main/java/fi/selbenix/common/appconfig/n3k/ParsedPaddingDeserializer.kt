/*
 * Resolves padding to four concrete numbers by reusing ElementPaddingDeserializer and setting
 * unset sides to 0.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Accepts the same shapes as ElementPaddingDeserializer and sets the missing sides to 0.
 */
internal class ParsedPaddingDeserializer : JsonDeserializer<ParsedPadding> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ParsedPadding {

        // Called directly rather than through the context, so this works whatever adapters the
        // Gson instance holds. For example, {"left": 2} gives ParsedPadding(0.0, 0.0, 0.0, 2.0).
        val padding = ElementPaddingDeserializer().deserialize(json, typeOfT, context)
        return ParsedPadding(
            padding.top ?: 0.0,
            padding.right ?: 0.0,
            padding.bottom ?: 0.0,
            padding.left ?: 0.0,
        )
    }
}
