/*
 * Defines the filters a library list can show and maps each one to the icon and title resource
 * used to display it in the filter selector.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.R

enum class Filter {
    ALL, AUDIOBOOKS, EPUBS, CURRENTLY_READING, COMPLETED, DOWNLOADED, MUSIC, PLAYLISTS, PODCASTS;

    /**
     * The when has no else branch, so adding a constant will not compile until it also has an icon
     * here and a title below.
     */
    internal val imageResourceId: Int
        get() = when (this) {
            ALL -> R.drawable.booklibraryui_filter_all
            AUDIOBOOKS -> R.drawable.booklibraryui_filter_audiobooks
            EPUBS -> R.drawable.booklibraryui_filter_books
            // CURRENTLY_READING reuses the ALL icon; its own title tells the two apart in the
            // selector.
            CURRENTLY_READING -> R.drawable.booklibraryui_filter_all
            COMPLETED -> R.drawable.booklibraryui_filter_completed
            DOWNLOADED -> R.drawable.booklibraryui_filter_downloaded
            MUSIC -> R.drawable.booklibraryui_filter_music
            PLAYLISTS -> R.drawable.booklibraryui_filter_playlists
            PODCASTS -> R.drawable.booklibraryui_filter_podcasts
        }

    /**
     * Most titles are the filter strings, but CURRENTLY_READING takes its text from the
     * segmented-control string.
     */
    internal val titleResourceId: Int
        get() = when (this) {
            ALL -> R.string.booklibraryui_filter_all
            AUDIOBOOKS -> R.string.booklibraryui_filter_audiobooks
            EPUBS -> R.string.booklibraryui_filter_epubs
            CURRENTLY_READING -> R.string.booklibraryui_segmented_control_library_currently_reading
            COMPLETED -> R.string.booklibraryui_filter_completed
            DOWNLOADED -> R.string.booklibraryui_filter_downloaded
            MUSIC -> R.string.booklibraryui_filter_music
            PLAYLISTS -> R.string.booklibraryui_filter_playlists
            PODCASTS -> R.string.booklibraryui_filter_podcasts
        }
}
