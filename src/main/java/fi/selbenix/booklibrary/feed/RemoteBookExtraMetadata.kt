/*
 * Optional extra fields of a feed entry, and containsSearchTerms also searches the narrator.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName

data class RemoteBookExtraMetadata(
    @SerializedName(value = "category") val category: String?,
    @SerializedName(value = "is_podcast") val isPodcast: Boolean?,
    @SerializedName(value = "audiobook-narrator") val audiobookNarrator: String?,
)
