/*
 * Mirrors an audiobook Position in a form Gson can serialize, converting in both directions. The
 * secondary constructor copies the fields in, and audiobookPosition builds a new Position on every
 * read. The progress field is written under its own name.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.audiobooks.Position as AudiobookPosition

/**
 * A listening position as the server keeps it: the fields of an audiobook Position.
 */
data class AudioPosition(
    @SerializedName("file_index") val fileIndex: Int,
    @SerializedName("position_in_file") val positionInFile: Long,
    val progress: Double,
) {
    constructor(position: AudiobookPosition) : this(position.fileIndex, position.positionInFile, position.progress)

    val audiobookPosition: AudiobookPosition
        get() = AudiobookPosition(fileIndex, positionInFile, progress)
}
