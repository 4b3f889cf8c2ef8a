/*
 * Holds one alert read by Gson from JSON, with its title, buttons, optional identifier, maximum
 * version and modification date. The nag type is kept as its raw string and converted on each read
 * of nagType.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import java.net.URL
import java.util.Date

data class AlertDescription(
        @SerializedName("title")
        val title: String,
        @SerializedName("buttons")
        val buttons: List<Button>,
        @SerializedName("identifier")
        val identifier: String?,
        @SerializedName("max_version")
        val maxVersion: Int?,
        @SerializedName("nag_type")
        private val _nagType: String,
        @SerializedName("modified")
        val modified: Date?
) {

    enum class NagType {
        ALWAYS,
        ALWAYS_QUIT,
        ONCE;

        companion object {

            /**
             * Matching is exact and case-sensitive, and any other string is logged as a warning
             * and treated as ONCE.
             */
            fun fromString(string: String) =
                    when (string) {
                        "always" -> ALWAYS
                        "always_quit" -> ALWAYS_QUIT
                        "once" -> ONCE
                        else -> {
                            Log.warn { "unknown nag type: $string" }
                            ONCE
                        }
                    }
        }
    }

    data class Button(
            @SerializedName("title")
            val title: String,
            @SerializedName("actionURL")
            val actionUrl: URL?)

    /**
     * Parsed anew on every access, so an unknown value logs its warning each time.
     */
    val nagType: NagType
        get() = NagType.fromString(_nagType)
}
