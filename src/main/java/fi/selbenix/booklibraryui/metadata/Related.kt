package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibrary.feed.CompositionMember

/**
 * Content related to a book: members name the lists in bookLists, keyed by list name.
 */
data class Related(
    @SerializedName("members") val members: List<CompositionMember>?,
    @SerializedName("book_lists") val bookLists: Map<String, RelatedBookList>?,
)
