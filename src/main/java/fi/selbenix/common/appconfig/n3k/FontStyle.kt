/*
 * Two styles. The SerializedName values let Gson's enum adapter read the lowercase JSON names.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Written in JSON as "normal" or "italic".
 */
enum class FontStyle {
    @SerializedName("normal")
    NORMAL,

    @SerializedName("italic")
    ITALIC,
}
