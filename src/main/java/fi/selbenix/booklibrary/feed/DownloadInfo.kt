/*
 * Describes one downloadable item as Gson reads it from JSON. It carries URLs, metadata and
 * optional key/iv strings, and exposes its audio items and kind string through AudioInfo.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName
import java.net.URL

data class DownloadInfo (
        @SerializedName("url") val url: URL,
        @SerializedName("cover_url") val coverUrl: URL,
        @SerializedName("audio_cover_url") private val _audioCoverUrl: URL?,
        @SerializedName("author") val author: String?,
        @SerializedName("artist") val artist: String?,
        @SerializedName("title") val title: String,
        @SerializedName("version") val version: Int,
        @SerializedName("key") val key: String?,
        @SerializedName("iv") val iv: String?,
        @SerializedName("audio") override val audio: AudioItems?,
        @SerializedName("kind") override val kindString: String?
) : AudioInfo {
        /**
         * Falls back to coverUrl when audio_cover_url is missing or null in the JSON.
         */
        val audioCoverUrl: URL
                get() = _audioCoverUrl ?: coverUrl
}
