/*
 * Mirrors a PositionMarker in a form Gson can serialize. The secondary constructor copies its four
 * indexes and its progress, and positionMarker builds a new marker from them on every read.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.books.PositionMarker

/**
 * A reading position as the server keeps it: the fields of a PositionMarker.
 */
data class EpubPosition(
    @SerializedName("chapter_index") val chapterIndex: Long,
    @SerializedName("paragraph_index") val paragraphIndex: Long,
    @SerializedName("span_index") val spanIndex: Long,
    @SerializedName("character_index") val characterIndex: Long,
    val progress: Double,
) {
    /**
     * The argument order must match the primary constructor: chapter, paragraph, span, character,
     * then progress.
     */
    constructor(marker: PositionMarker) :
        this(marker.chapterIndex, marker.paragraphIndex, marker.spanIndex, marker.characterIndex, marker.progress)

    val positionMarker: PositionMarker
        get() = PositionMarker(chapterIndex, paragraphIndex, spanIndex, characterIndex, progress)
}
