/*
 * Holds shared SimpleDateFormat instances for three timestamp patterns. SimpleDateFormat is not
 * thread-safe, so each method is @Synchronized on this object. Null input to the two nullable
 * parsers returns null, while malformed text makes parse throw ParseException.
 */
package fi.selbenix.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatProvider {
    
    private val timeZoneDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US)
    /**
     * The quoted 'Z' is matched as a literal letter, not read as a zone, so init fixes this format
     * to GMT.
     */
    private val gmtDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    private val timestampFormatRFC3339: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    
    init {
        gmtDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        timestampFormatRFC3339.timeZone = TimeZone.getTimeZone("UTC")
    }
    
    @Synchronized
    fun parseWithTimeZone(dateString: String?): Date? {
        if (dateString == null) {
            return null
        }
        return timeZoneDateFormat.parse(dateString)
    }
    
    @Synchronized
    fun parseWithoutTimeZone(dateString: String?): Date? {
        if (dateString == null) {
            return null
        }
        return gmtDateFormat.parse(dateString)
    }
    
    @Synchronized
    fun parseRFC3339(dateString: String): Date {
        return timestampFormatRFC3339.parse(dateString)
    }
    
    @Synchronized
    fun formatRFC3339(date: Date): String {
        // getTime passes epoch milliseconds, which Format.format accepts as a Number.
        return timestampFormatRFC3339.format(date.getTime())
    }
}
