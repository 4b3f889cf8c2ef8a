/*
 * Holds an ordered, parcelable list of contents entries, with lookups by neighbour, by entry and
 * by audio filename.
 */
package fi.selbenix.audiobooks

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Toc(val entries: List<TocEntry>): Parcelable {
    /**
     * Neighbours come from the entry's own index field, not from its place in the list. An index
     * out of range gives null.
     */
    fun previousTocEntry(tocEntry: TocEntry): TocEntry? {
        return entries.getOrNull(tocEntry.index - 1)
    }

    fun nextTocEntry(tocEntry: TocEntry): TocEntry? {
        return entries.getOrNull(tocEntry.index + 1)
    }

    fun indexOf(tocEntry: TocEntry?): Int {
        entries.forEachIndexed { index, entry ->
            if (entry.isSameEntry(tocEntry)) return index
        }
        return -1
    }

    fun tocEntryForFilename(filename: String): TocEntry? {
        entries.forEach {
            // Returns the first entry whose audioLocalUrl ends with the name.
            if (it.audioLocalUrl.endsWith(filename)) return it
        }
        return null
    }
}
