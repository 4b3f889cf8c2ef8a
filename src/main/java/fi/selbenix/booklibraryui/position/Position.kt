package fi.selbenix.booklibraryui.position

/**
 * One position of a book: in its e-book or in its audiobook.
 */
data class Position(
    val epub: EpubPosition? = null,
    val audio: AudioPosition? = null,
)
