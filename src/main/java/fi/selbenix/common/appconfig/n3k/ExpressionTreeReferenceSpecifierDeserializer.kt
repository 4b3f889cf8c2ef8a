/*
 * Turns a JSON object keyed by "name", "index" or "call" into the matching
 * ExpressionTreeReferenceSpecifier variant. Each key holds an array with the payload first and a
 * nullable flag second. An optional third element is deserialized back through the Gson context as
 * the next specifier in the chain. Index expressions and call arguments also go back to the
 * context, so they rely on the ExpressionTreeNode deserializer being registered on the same Gson.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

class ExpressionTreeReferenceSpecifierDeserializer : JsonDeserializer<ExpressionTreeReferenceSpecifier> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ExpressionTreeReferenceSpecifier {
        if (json == null) {
            throw JsonParseException("Can't parse null")
        }
        context ?: throw JsonParseException("Context required")

        if (!json.isJsonObject) {
            throw JsonParseException("Expected a JSON object")
        }
        val jsonObject = json.asJsonObject

        // The chained specifier, if present, follows the fixed elements of the array.
        val specifierAt: (Int, JsonArray) -> ExpressionTreeReferenceSpecifier? = { i, arr ->
            if (arr.size() > i) {
                // This call re-enters this deserializer, so a chain such as name followed by call
                // nests as Name(next = Call(...)).
                context.deserialize(arr[i], ExpressionTreeReferenceSpecifier::class.java)
            } else {
                null
            }
        }

        // Keys are tested in the order name, index, call, and an object carrying several of them
        // is read as the first one found.
        return when {
            jsonObject.has("name") -> {
                val nameJson = jsonObject["name"]
                if (!nameJson.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val nameArray = nameJson.asJsonArray
                // An array with fewer than two elements fails here with an index error rather than
                // a JsonParseException.
                val name = nameArray[0].asString
                val nullable = nameArray[1].asBoolean
                // Example: {"name":["x",true]} gives Name("x", null, true), and a third element
                // would fill the chained specifier.
                ExpressionTreeReferenceSpecifier.Name(name, specifierAt(2, nameArray), nullable)
            }
            jsonObject.has("index") -> {
                val indexJson = jsonObject["index"]
                if (!indexJson.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val indexArray = indexJson.asJsonArray
                val index = context.deserialize<ExpressionTreeNode>(indexArray[0], ExpressionTreeNode::class.java)
                val nullable = indexArray[1].asBoolean
                ExpressionTreeReferenceSpecifier.Index(index, specifierAt(2, indexArray), nullable)
            }
            jsonObject.has("call") -> {
                val callJson = jsonObject["call"]
                if (!callJson.isJsonArray) {
                    throw JsonParseException("Expected a JSON array")
                }
                val callArray = callJson.asJsonArray
                // The arguments are read as an array and then copied into an ArrayList, so an
                // empty JSON array gives an empty argument list.
                val arguments = context.deserialize<Array<ExpressionTreeNode>>(
                    callArray[0],
                    Array<ExpressionTreeNode>::class.java,
                ).toCollection(ArrayList())
                val nullable = callArray[1].asBoolean
                ExpressionTreeReferenceSpecifier.Call(arguments, specifierAt(2, callArray), nullable)
            }
            else -> throw JsonParseException("Unrecognized ExpressionTreeReferenceSpecifier type")
        }
    }
}
