package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

/**
 * A named list of book guids; displayName, when given, is what the user sees.
 */
data class BookList(
    @SerializedName("name") val name: String,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("books") val books: List<Guid>,
)
