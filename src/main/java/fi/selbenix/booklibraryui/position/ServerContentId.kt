package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * The server's key of a position: the book's uuid and the format read or listened to.
 */
data class ServerContentId(
    @SerializedName("content_id") val contentId: UUID,
    @SerializedName("media_type") val mediaType: MediaType,
)
