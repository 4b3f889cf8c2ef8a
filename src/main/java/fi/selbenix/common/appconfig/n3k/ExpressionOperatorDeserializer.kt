/*
 * Maps an operator symbol in JSON to its ExpressionOperator constant by scanning the entries in
 * order. The constant names themselves are not accepted.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

/**
 * Reads an operator written as a JSON string holding its symbol, such as "+" or "&&".
 */
internal class ExpressionOperatorDeserializer : JsonDeserializer<ExpressionOperator> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ExpressionOperator {

        if (json !is JsonPrimitive || !json.isString) {
            throw JsonParseException("Expected a JSON string for ExpressionOperator, got $json")
        }
        val symbol = json.asString
        // The match is exact and case-sensitive: "<=" gives LESS_OR_EQUAL, while "PLUS" or " + "
        // with spaces matches nothing and throws.
        return ExpressionOperator.entries.firstOrNull { it.symbol == symbol }
            ?: throw JsonParseException("Unknown ExpressionOperator $symbol")
    }
}
