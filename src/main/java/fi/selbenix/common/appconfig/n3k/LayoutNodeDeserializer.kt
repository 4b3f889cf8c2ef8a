/*
 * Dispatches a layout node object on the key it carries and hands the inner object back to the
 * Gson context to parse as the matching content type. Recursion through the context builds the
 * tree: container children and styling content are LayoutNodes again, so they come back to this
 * adapter when it is registered on that Gson instance.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

/**
 * Reads a JSON object with one of the keys container, styling, forEach, fragment or text.
 */
internal class LayoutNodeDeserializer : JsonDeserializer<LayoutNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LayoutNode {

        context ?: throw JsonParseException("Context required")
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for LayoutNode, got $json")
        }
        // If an object carries several keys, the first one matched wins, in the order below.
        return when {
            // Each branch passes only the inner object on, so sibling keys in the outer object are
            // never read.
            json.has("container") -> LayoutNode.Container(
                context.deserialize(objectAt(json, "container"), ContainerContentNode::class.java)
            )
            json.has("styling") -> LayoutNode.Styling(
                context.deserialize(objectAt(json, "styling"), StylingContentNode::class.java)
            )
            json.has("forEach") -> LayoutNode.ForEach(
                context.deserialize(objectAt(json, "forEach"), ForEachNode::class.java)
            )
            json.has("fragment") -> LayoutNode.Fragment(
                context.deserialize(objectAt(json, "fragment"), FragmentNode::class.java)
            )
            // text is read as an ExpressionTreeNode object, so a bare string such as {"text":
            // "Hi"} fails in objectAt.
            json.has("text") -> LayoutNode.Text(
                context.deserialize(objectAt(json, "text"), ExpressionTreeNode::class.java)
            )
            else -> throw JsonParseException("Unrecognized LayoutNode type")
        }
    }

    /**
     * Every case requires an object value. A null, string or array under the matched key throws;
     * it does not fall through to the next key.
     */
    private fun objectAt(json: JsonObject, key: String): JsonObject {
        val value = json.get(key)
        if (value !is JsonObject) {
            throw JsonParseException("Expected a JSON object for $key, got $value")
        }
        return value
    }
}
