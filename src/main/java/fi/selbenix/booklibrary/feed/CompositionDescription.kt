package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName

/**
 * A named screen layout: its members in display order.
 */
data class CompositionDescription(
    @SerializedName("name") val name: String,
    @SerializedName("members") val members: List<CompositionMember>,
)
