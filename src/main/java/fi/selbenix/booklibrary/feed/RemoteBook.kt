/*
 * Holds one book or album entry read by Gson from a remote feed, with each field bound to the JSON
 * name in its annotation. The getters derive values from these raw fields: a cached Edition from
 * editions_guid, a display creator chosen by kind, download flags, and a search match.
 * RemoteBookComparator uses authorOrArtist for ordering.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName
import fi.selbenix.booklibrary.Edition
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date
import java.util.UUID

data class RemoteBook(
    @SerializedName(value = "author") val author: String?,
    @SerializedName(value = "title") val title: String,
    @SerializedName(value = "extra") val extraMetadata: RemoteBookExtraMetadata?,

    @SerializedName(value = "guid") val guid: Guid,

    @SerializedName(value = "editions_guid") val editionsUuid: UUID?,

    @SerializedName(value = "cover_url") val coverUrl: URL?,
    @SerializedName(value = "cover_width") val coverWidth: Int,
    @SerializedName(value = "cover_height") val coverHeight: Int,

    @SerializedName(value = "has_audio") private val _hasAudio: Boolean,
    @SerializedName(value = "has_epub") val hasEpub: Boolean,
    @SerializedName(value = "has_epaper") val hasEdition: Boolean,
    @SerializedName(value = "is_freely_available") val isFreelyAvailable: Boolean,

    @SerializedName(value = "kind")
    override val kindString: String?,
    @SerializedName(value = "artist") val artist: String?,
    @SerializedName(value = "description") val description: String?,
    @SerializedName(value = "version") val version: Int?,
    @SerializedName(value = "publication_date") val publicationDate: Date?,

    @SerializedName(value = "audio")
    override val audio: AudioItems?,
) : AudioInfo {
    /**
     * Cache for edition. It stays null, and is rechecked on every read, as long as editionsUuid is
     * null.
     */
    private var _edition: Edition? = null
    val edition: Edition?
        get() {
            if (_edition == null) {
                val editionsUuid = editionsUuid
                if (editionsUuid != null) {
                    // Built on the first read that finds a UUID, after which the same Edition
                    // instance is returned.
                    _edition = Edition(editionsUuid)
                }
            }
            return _edition
        }

    /**
     * Albums prefer artist and fall back to author, while other kinds do the reverse, so a book
     * with a null author and artist "X" still yields "X".
     */
    internal val authorOrArtist
        get() = if (kind == MediaKind.ALBUM) artist ?: author else author ?: artist

    /**
     * True for albums even when has_audio is false, whereas hasAudiobook reports only the raw
     * flag.
     */
    val hasAudio
        get() = _hasAudio || kind == MediaKind.ALBUM

    val hasAudiobook
        get() = _hasAudio

    val hasMusic
        get() = kind == MediaKind.ALBUM

    /**
     * hasEdition is read from the has_epaper key.
     */
    val hasAnyDownloads
        get() = hasAudio || hasEpub || hasEdition

    fun containsSearchTerms(terms: List<String>): Boolean {
        // Every term must match at least one field, ignoring case: author or artist, title,
        // narrator, or any audio item's title or artist. For ["tolkien", "hobbit"], author "J.R.R.
        // Tolkien" with title "The Hobbit" matches; an empty list returns true.
        return terms.all { term ->
            authorOrArtist?.contains(term, ignoreCase = true) ?: false ||
                title.contains(term, ignoreCase = true) ||
                extraMetadata?.audiobookNarrator?.contains(term, ignoreCase = true) ?: false ||
                audioItems?.any { item -> item.title?.contains(term, ignoreCase = true) ?: false || item.artist?.contains(term, ignoreCase = true) ?: false } ?: false
        }
    }
}
