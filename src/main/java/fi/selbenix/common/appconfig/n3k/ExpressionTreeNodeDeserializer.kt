/*
 * Builds an ExpressionTreeNode from a JSON object. An atom key sends the whole object to the
 * context to be read as an Atom. An operation key must hold an object with an operator and an
 * operands array, and the first two operands are decoded again as ExpressionTreeNode, so operands
 * can nest into deeper trees. Any other shape raises JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import java.lang.reflect.Type

internal class ExpressionTreeNodeDeserializer : JsonDeserializer<ExpressionTreeNode> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ExpressionTreeNode {

        context ?: throw JsonParseException("Context required")
        // The is-check also rejects a null json, so no separate null check is needed.
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ExpressionTreeNode, got $json")
        }
        // atom is checked first, so an object that carries both atom and operation is read as an
        // Atom.
        if (json.has("atom")) {
            return context.deserialize(json, ExpressionTreeNode.Atom::class.java)
        }
        if (json.has("operation")) {
            val opnValue: JsonElement = json.get("operation")
            if (!opnValue.isJsonObject) {
                throw JsonParseException("Expected a JSON object for operation")
            }

            val operation = opnValue.asJsonObject

            if (operation.has("operator") && operation.has("operands")) {
                val operator = context.deserialize<ExpressionOperator>(
                    operation.get("operator"),
                    ExpressionOperator::class.java
                )
                val operandsValue: JsonElement = operation.get("operands")
                if (!operandsValue.isJsonArray) {
                    throw JsonParseException("Expected an array of operands, got $operandsValue")
                }

                val operands = operandsValue.asJsonArray
                // Only arrays with fewer than two entries fail. In a three-element array the third
                // entry is silently ignored.
                if (operands.size() < 2) {
                    throw JsonParseException("Expected two operands, got $operands")
                }

                val operand1 = context.deserialize<ExpressionTreeNode>(
                    operands[0],
                    ExpressionTreeNode::class.java
                )
                val operand2 = context.deserialize<ExpressionTreeNode>(
                    operands[1],
                    ExpressionTreeNode::class.java
                )

                return ExpressionTreeNode.Operation(operator, operand1, operand2)
            }
            throw JsonParseException("Expected operator and operands for operation $operation")
        }
        throw JsonParseException("Unrecognized ExpressionTreeNode type")
    }
}
