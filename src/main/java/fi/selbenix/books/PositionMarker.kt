/*
 * Identifies a place in a book by chapter, paragraph, span and character indices plus a progress
 * value, and orders markers by those indices. It writes all five fields to a parcel and reads them
 * back in the same order.
 */
package fi.selbenix.books

import android.os.Parcel
import android.os.Parcelable

/**
 * A marker that can be used to bookmark a position in a book.
 *
 * Missing span and character indices are -1.
 */
data class PositionMarker(
    val chapterIndex: Long,
    val paragraphIndex: Long,
    val spanIndex: Long,
    val characterIndex: Long,
    val progress: Double
) : Comparable<PositionMarker>, Parcelable {

    @JvmOverloads
    constructor(
        chapterIndex: Long,
        paragraphIndex: Long,
        spanIndex: Long,
        characterIndex: Long = -1L
    ) : this(chapterIndex, paragraphIndex, spanIndex, characterIndex, 0.0)

    /**
     * Leaves span and character at -1, so the marker points at a whole paragraph.
     */
    private constructor(chapterIndex: Long, paragraphIndex: Long) : this(chapterIndex, paragraphIndex, -1L, -1L)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PositionMarker> = object : Parcelable.Creator<PositionMarker> {
            // Reads the fields in the exact order writeToParcel writes them; changing one order
            // without the other mixes up the fields.
            override fun createFromParcel(parcel: Parcel) =
                PositionMarker(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readDouble())

            override fun newArray(size: Int): Array<PositionMarker?> = arrayOfNulls(size)
        }

        /**
         * Constructs a position marker past the book end.
         */
        @JvmStatic
        fun pastBookEndPositionMarker(): PositionMarker {
            val value = Int.MAX_VALUE.toLong()
            // Int.MAX_VALUE as chapter index sorts after every marker with a smaller chapter
            // index.
            return PositionMarker(value, value)
        }

        /**
         * Constructs a position marker that points to the beginning of the book.
         */
        @JvmStatic
        fun beginningPositionMarker() = PositionMarker(0L, -1L)
    }

    /**
     * Compares the indices from chapter down to character and ignores progress, so two markers can
     * compare as 0 while equals treats them as different. For example, (1, 2, -1, -1) sorts before
     * (1, 2, 0, -1).
     */
    override fun compareTo(other: PositionMarker): Int {
        val chapterComparison = chapterIndex.compareTo(other.chapterIndex)
        if (chapterComparison != 0) {
            return chapterComparison
        }
        val paragraphComparison = paragraphIndex.compareTo(other.paragraphIndex)
        if (paragraphComparison != 0) {
            return paragraphComparison
        }
        val spanComparison = spanIndex.compareTo(other.spanIndex)
        if (spanComparison != 0) {
            return spanComparison
        }

        return characterIndex.compareTo(other.characterIndex)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(chapterIndex)
        parcel.writeLong(paragraphIndex)
        parcel.writeLong(spanIndex)
        parcel.writeLong(characterIndex)
        parcel.writeDouble(progress)
    }
}
