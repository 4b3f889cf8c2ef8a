/*
 * A Gson serializer that writes each Date as a string in the DateParser reading-list format.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import fi.selbenix.common.appconfig.DateParser
import java.lang.reflect.Type
import java.util.Date

class ReadingListSyncDateSerializer : JsonSerializer<Date> {
    /**
     * A null date produces no JSON element at all rather than a string.
     */
    override fun serialize(src: Date?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement? =
        src?.let { JsonPrimitive(DateParser.readingListDateFormat.format(it)) }
}
