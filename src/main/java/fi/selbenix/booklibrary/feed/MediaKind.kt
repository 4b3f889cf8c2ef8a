/*
 * Maps a kind string to a media type: only "album" gives ALBUM, and anything else, including null,
 * gives BOOK.
 */
package fi.selbenix.booklibrary.feed

enum class MediaKind {
    BOOK,
    ALBUM;

    companion object {
        internal fun fromString(string: String?) = when (string) {
            "album" -> ALBUM
            else -> BOOK
        }
    }
}
