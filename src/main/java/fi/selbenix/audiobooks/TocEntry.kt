/*
 * One entry of an audiobook's table of contents. It is Parcelable so it can travel in intent
 * extras, as TocEntryPlaybackBroadcaster sends it.
 */
package fi.selbenix.audiobooks

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.File

/**
 * One playable file of an audiobook. While the file still downloads, audioFile is the partial
 * download and the entry is played from audioLocalUrl through AudiobookFileHttpServer.
 *
 * @property duration Seconds, as the feed gives them
 * @property byteLength Below 0 when unknown
 */
@Parcelize
data class TocEntry(
    val index: Int,
    val title: String?,
    val duration: Int?,
    val audioFile: File,
    val audioLocalUrl: String,
    val byteLength: Long,
    val guidString: String?,
    val isOnDisk: Boolean,
    val isStreamable: Boolean
) : Parcelable {
    /**
     * TocEntryViewModel uses this to make rows that cannot be played unclickable. isSameEntry does
     * not look at it, so a track matches itself both before and after its download finishes.
     */
    val isPlayable: Boolean
        get() = isOnDisk || isStreamable

    /**
     * The same file of the book, whether or not it has been downloaded since.
     */
    fun isSameEntry(other: TocEntry?): Boolean =
        other != null && index == other.index && audioLocalUrl == other.audioLocalUrl
}
