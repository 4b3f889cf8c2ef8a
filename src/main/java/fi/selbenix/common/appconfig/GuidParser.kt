/*
 * Converts Guid values to and from JSON strings for Gson.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.Guid
import java.lang.reflect.Type

class GuidParser : JsonDeserializer<Guid>, JsonSerializer<Guid> {

    /**
     * A null element, or a string that Guid.newGuid rejects, throws and so fails the whole parse.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Guid {
        val guidString = json?.asString ?: throw Exception("could not get guid string")

        val guid = Guid.newGuid(guidString)
        return guid ?: throw Exception("guid not valid")
    }

    /**
     * A null Guid gives a null element; otherwise its toString text is written.
     */
    override fun serialize(src: Guid?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
        return src?.let { JsonPrimitive(it.toString()) }
    }
}
