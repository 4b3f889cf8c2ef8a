package fi.selbenix.audiobooks

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The views of one TOC row, kept in the row's tag.
 */
class TocEntryViewHolder(
    val view: View,
    val title: TextView,
    val duration: TextView,
    val icon: ImageView,
    val progressBar: ProgressBar,
    val divider: View,
    val progressBarContainer: View
)
