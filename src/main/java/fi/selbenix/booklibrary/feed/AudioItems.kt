package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

/**
 * The "audio" object of a feed entry: its tracks under "items".
 */
data class AudioItems(
    @SerializedName("items") val items: List<Item>?,
) {
    /**
     * One track. Duration is in seconds and length in bytes.
     */
    data class Item(
        @SerializedName("url") val url: URL?,
        @SerializedName("duration") val duration: Int?,
        @SerializedName("length") val length: Long?,
        @SerializedName("title") val title: String?,
        @SerializedName("artist") val artist: String?,
        @SerializedName("guid") val guid: Guid?,
    )
}
