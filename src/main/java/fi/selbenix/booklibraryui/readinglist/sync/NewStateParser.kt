/*
 * Gson serializer and deserializer that maps each NewState value to a lowercase JSON string and
 * back.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class NewStateParser : JsonDeserializer<ReadingListEdit.NewState?>, JsonSerializer<ReadingListEdit.NewState?> {
    /**
     * A null element or any string other than the two known ones yields null instead of an error.
     */
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): ReadingListEdit.NewState? =
        when (json?.asString) {
            "active" -> ReadingListEdit.NewState.ACTIVE
            "removed" -> ReadingListEdit.NewState.REMOVED
            else -> null
        }

    override fun serialize(
        src: ReadingListEdit.NewState?,
        typeOfSrc: Type?,
        context: JsonSerializationContext?
    ): JsonElement? {
        return when (src) {
            // A null state produces a null element rather than a string.
            null -> null
            ReadingListEdit.NewState.ACTIVE -> JsonPrimitive("active")
            ReadingListEdit.NewState.REMOVED -> JsonPrimitive("removed")
        }
    }
}
