/*
 * A Gson adapter that writes a MediaType as its lowercase name and reads it back by the same rule.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Matching is exact against the lowercase names, so "EPUB" in the JSON reads as null, the same as
 * an unknown type.
 */
class MediaTypeSerialization : JsonSerializer<MediaType>, JsonDeserializer<MediaType?> {
    /**
     * Kotlin's lowercase() uses the root locale, so EPUB always becomes epub.
     */
    override fun serialize(src: MediaType, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonPrimitive(src.name.lowercase())

    /**
     * A media type this version doesn't know becomes null rather than an error.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): MediaType? =
        MediaType.values().firstOrNull { it.name.lowercase() == json?.asString }
}
