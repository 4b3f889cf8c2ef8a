/*
 * Builds the rows of the TOC list from entries, choosing each row's type, title, formatted
 * duration and clickability.
 */
package fi.selbenix.audiobooks

import android.content.Context

/**
 * A row of the TOC list: an entry, or the footer with the total duration.
 */
class TocEntryViewModel private constructor(
    val type: Type,
    val title: CharSequence?,
    val duration: String?,
    val tocEntry: TocEntry?,
    val isClickable: Boolean
) {
    enum class Type {
        SELECTED,
        NOT_PLAYABLE,
        UNSELECTED,
        TOTAL_DURATION
    }

    companion object {
        /**
         * An entry without a title is named by its track number, as the player's track label does.
         */
        fun fromTocEntry(context: Context, tocEntry: TocEntry, index: Int, isSelected: Boolean): TocEntryViewModel {
            // Not being playable takes precedence over selection, so a selected entry that cannot
            // be played shows as NOT_PLAYABLE.
            val type = when {
                !tocEntry.isPlayable -> Type.NOT_PLAYABLE
                isSelected -> Type.SELECTED
                else -> Type.UNSELECTED
            }
            // A blank title counts as missing. The fallback formats the track number as index + 1,
            // so index 0 gives track 1, with an empty second argument, and then trims the result.
            val title = tocEntry.title?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.audiobooksTrackTitle, index + 1, "").trim()
            // Only playable rows are clickable, and an entry without a duration gets a null
            // duration text.
            return TocEntryViewModel(
                type,
                title,
                tocEntry.duration?.let { DurationFormatter.formatSeconds(it) },
                tocEntry,
                tocEntry.isPlayable
            )
        }

        /**
         * The footer has no title and no entry, and it is never clickable.
         */
        fun totalDuration(seconds: Int): TocEntryViewModel =
            TocEntryViewModel(Type.TOTAL_DURATION, null, DurationFormatter.formatSeconds(seconds), null, false)
    }
}
