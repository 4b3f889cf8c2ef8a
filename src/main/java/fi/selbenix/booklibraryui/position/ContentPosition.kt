package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * A position kept by the server: which device sent it, and when it arrived.
 */
data class ContentPosition(
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("content_key") val contentId: ServerContentId,
    val position: Position,
    @SerializedName("updated_at") val updatedAt: Date,
)
