package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Each format is tried in turn: seconds with a literal Z, then six fractional digits with a
 * numeric zone, then six fractional digits with a literal Z. A literal Z is read as UTC.
 */
class DateParser : JsonDeserializer<Date> {

    companion object {
        private val booksJsonDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val millisecondsWithZDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val readingListDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT)
    }

    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date {
        // A missing element throws instead of yielding a null Date.
        val date = json?.asString ?: throw Exception("could not get date")

        return try {
            booksJsonDateFormat.parse(date)
        } catch (e: ParseException) {
            try {
                readingListDateFormat.parse(date)
            } catch (e: ParseException) {
                // No further fallback: a ParseException here reaches the caller.
                millisecondsWithZDateFormat.parse(date)
            }
        }
    }
}
