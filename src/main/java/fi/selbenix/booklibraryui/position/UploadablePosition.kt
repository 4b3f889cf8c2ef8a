/*
 * Position payload for Gson, where contentId maps to the JSON name content_key and the device and
 * user keys map to snake_case names.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

data class UploadablePosition(
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("content_key") val contentId: ServerContentId,
    val position: Position,
    @SerializedName("user_key") val userKey: String,
)
