/*
 * Holds one member of a feed composition as Gson reads it. Every field is nullable, so which
 * fields apply depends on the member's style and on what the feed sends. The book list name points
 * to a BookList by its name.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid
import java.net.URL

/**
 * One part of a composition: a book list, a single book, a link, or a recommendations request.
 * Colours are hex strings.
 */
data class CompositionMember(
    @SerializedName("style") val style: Style?,
    @SerializedName("book_list_name") val bookListName: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("image_url") val imageUrl: URL?,
    @SerializedName("color") val color: String?,
    @SerializedName("text_color") val textColor: String?,
    @SerializedName("book_id") val bookId: Guid?,
    @SerializedName("link_icon") val linkIcon: String?,
    @SerializedName("customer_recommendations") val customerRecommendations: RecommendationsRequests?,
) {
    /**
     * Gson reads the feed's lowercase style strings into these constants through their
     * SerializedName values.
     */
    enum class Style {
        @SerializedName("horizontal") HORIZONTAL,
        @SerializedName("link") LINK,
        @SerializedName("inline") INLINE,
    }
}
