/*
 * Normalises a template body to a list of LayoutNodes: a lone node object becomes a one-item list,
 * and each node is parsed through the Gson context.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a single LayoutNode object or an array of them.
 */
internal class TemplateBodyDeserializer : JsonDeserializer<TemplateBody> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): TemplateBody {

        context ?: throw JsonParseException("Context required")
        // A single node object gives one node and [] gives an empty body. A string or number
        // throws.
        val elements = when (json) {
            is JsonObject -> listOf(json)
            is JsonArray -> json.toList()
            else -> throw JsonParseException("Expected a JSON object or array for TemplateBody, got $json")
        }
        val nodes = elements.map {
            // Checked here because the context turns a JSON null into a null node.
            if (!it.isJsonObject) {
                throw JsonParseException("Expected a JSON object for a LayoutNode, got $it")
            }
            // map keeps the array order, so nodes follows the JSON order.
            context.deserialize<LayoutNode>(it, LayoutNode::class.java)
        }
        return TemplateBody(nodes)
    }
}
