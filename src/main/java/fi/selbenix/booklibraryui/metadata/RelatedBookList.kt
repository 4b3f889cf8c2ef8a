/*
 * A related list from a book's metadata: the name shown for it and its book guids in order.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class RelatedBookList(
    @SerializedName("display_name") val displayName: String,
    @SerializedName("books") val books: List<Guid>,
)
