/*
 * Gson deserializer that maps a JSON string to a DiffOperationType: "+" gives ADD, "-" gives
 * REMOVE, and any other value throws an exception.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class DiffOperationTypeParser : JsonDeserializer<DiffOperationType> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): DiffOperationType {
        val operation: String? = json?.asString
        if (operation != null) {
            // Matching is exact, so values like " +" or "add" fall to the else branch and throw
            // instead of getting a default.
            when (operation) {
                "+" -> return DiffOperationType.ADD
                "-" -> return DiffOperationType.REMOVE
                else -> throw Exception("operation not permited")
            }
        } else {
            throw Exception("could not get operation")
        }
    }

}
