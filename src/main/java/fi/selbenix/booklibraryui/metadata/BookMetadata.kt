package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibrary.feed.AudioInfo
import fi.selbenix.booklibrary.feed.AudioItems
import fi.selbenix.booklibrary.feed.ExternalId
import fi.selbenix.common.Guid
import java.util.Date

/**
 * One book's details, as found under "data" in its metadata file. Audio tracks and kind use the
 * feed's keys.
 */
data class BookMetadata(
    @SerializedName("guid") val guid: Guid,
    @SerializedName("title") val title: String?,
    @SerializedName("author") val author: String?,
    @SerializedName("publisher_name") val publisherName: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("publication_date") val publicationDate: Date?,
    @SerializedName("audio_duration") val audioDuration: Int?,
    @SerializedName("external_ids") val externalIds: List<ExternalId>?,
    @SerializedName("audiobook_external_ids") val audiobookExternalIds: List<ExternalId>?,
    @SerializedName("extra") val extraMetadata: ExtraMetadata?,
    @SerializedName("related") val related: Related?,
    @SerializedName("audio") override val audio: AudioItems?,
    @SerializedName("kind") override val kindString: String?,
) : AudioInfo {
    /**
     * Shown as text in the details table, hence strings; the narrator key uses a hyphen as in the
     * feed.
     */
    data class ExtraMetadata(
        @SerializedName("category") val category: String?,
        @SerializedName("language") val language: String?,
        @SerializedName("page_count") val pageCount: String?,
        @SerializedName("published_year") val publishedYear: String?,
        @SerializedName("audiobook-narrator") val audiobookNarrator: String?,
        @SerializedName("has_review") val hasReview: Boolean?,
        @SerializedName("has_article_id") val hasArticleId: Boolean?,
        @SerializedName("article_id") val articleId: String?,
        @SerializedName("bookreview_description") val bookreviewDescription: String?,
    )
}
