/*
 * Picks an ExpressionTreeAtom subtype from the first key it finds in a JSON object and hands the
 * actual decoding to the Gson context. Null input, a missing context, a non-object value or an
 * object with none of the known keys all raise JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeAtomDeserializer : JsonDeserializer<ExpressionTreeAtom> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ExpressionTreeAtom {

        json ?: throw JsonParseException("Can't parse null")
        context ?: throw JsonParseException("Context required")
        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }
        val jsonObject = json.asJsonObject

        // The keys are tested in this order, so an object that holds both number and string
        // becomes a Number.
        return when {
            jsonObject.has("number") -> {
                context.deserialize(json, ExpressionTreeAtom.Number::class.java)
            }
            // Unlike the other branches, only the value under n_u is decoded, so the NumberAndUnit
            // fields must sit inside that nested value rather than in the outer object.
            jsonObject.has("n_u") -> {
                context.deserialize(jsonObject.get("n_u"), ExpressionTreeAtom.NumberAndUnit::class.java)
            }
            jsonObject.has("string") -> {
                context.deserialize(json, ExpressionTreeAtom.String::class.java)
            }
            jsonObject.has("ref") -> {
                context.deserialize(json, ExpressionTreeAtom.Reference::class.java)
            }
            else -> {
                throw JsonParseException("Unsupported ExpressionTreeAtom format")
            }
        }
    }
}
