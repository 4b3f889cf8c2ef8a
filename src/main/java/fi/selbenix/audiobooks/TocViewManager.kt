/*
 * Connects a navigation drawer to a ListView table of contents through a TocViewAdapter, and can
 * also show a header with total progress and time remaining. setToc and selectEntry rebuild every
 * row model through updateView, marking the row whose entry isSameEntry as the selected one.
 * updateView can also append a total-duration footer row. Tapping a clickable row passes its
 * TocEntry to the listener, selects it and closes the drawer. A drawer listener allows swiping
 * only while the drawer is open, so a swipe can close the drawer but never open it.
 */
package fi.selbenix.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

class TocViewManager(private val tocDrawer: View, private val drawerLayout: DrawerLayout, listener: (TocEntry) -> Unit) {
    private val tocView: ListView = tocDrawer.findViewById(R.id.audiobooksTocView)
    private val tocHeader: View = tocDrawer.findViewById(R.id.audiobooksTocHeader)
    private val tocHeaderProgress: TextView = tocDrawer.findViewById(R.id.audiobooksTocHeaderProgress)
    private val tocHeaderRemaining: TextView = tocDrawer.findViewById(R.id.audiobooksTocHeaderRemaining)
    private val adapter: TocViewAdapter = TocViewAdapter(LayoutInflater.from(tocView.context))
    private var toc: Toc? = null
    private var selectedEntry: TocEntry? = null

    private val showTotalDurationFooter = tocView.resources.getBoolean(R.bool.audiobooks_show_total_duration_footer)
    private val showProgressHeader = tocView.resources.getBoolean(R.bool.audiobooks_show_progress_header)

    /**
     * While the drawer is closed it stays LOCKED_CLOSED; once it opens, the lock is lifted so a
     * swipe can close it.
     */
    private val drawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {
        }

        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        }

        override fun onDrawerClosed(drawerView: View) {
            setAllowSwipe(false)
        }

        override fun onDrawerOpened(drawerView: View) {
            setAllowSwipe(true)
        }
    }

    init {
        tocView.adapter = adapter
        // List positions index toc.entries directly; this lines up because the footer, the only
        // extra row, comes after all entries.
        tocView.setOnItemClickListener { _, _, position, _ ->
            val viewItem = adapter.getItem(position) as TocEntryViewModel
            if (viewItem.isClickable) {
                toc?.entries?.get(position)?.let {
                    listener(it)
                    selectEntry(it)
                    closeDrawer()
                }
            }
        }
        drawerLayout.addDrawerListener(drawerListener)
        // The drawer is locked before any open event arrives, so it cannot be swiped open from the
        // start.
        setAllowSwipe(false)
        tocHeader.visibility = if (showProgressHeader) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun setToc(toc: Toc) {
        this.toc = toc
        updateView()
    }

    val isDrawerOpen: Boolean
        get() = drawerLayout.isDrawerOpen(tocDrawer)

    /**
     * A non-null entry is selected only if it matches one of the adapter's rows; otherwise the
     * current selection is left unchanged. A null entry clears the selection.
     */
    fun openDrawer(selectedEntry: TocEntry?) {
        if (selectedEntry != null) {
            for (i in 0 until adapter.count) {
                val entry = adapter.getItem(i) as TocEntryViewModel
                if (selectedEntry.isSameEntry(entry.tocEntry)) {
                    selectEntry(selectedEntry)
                    break
                }
            }
        } else {
            selectEntry(null)
        }
        if (!drawerLayout.isDrawerOpen(tocDrawer)) {
            drawerLayout.openDrawer(tocDrawer)
        }
    }

    fun selectEntry(tocEntry: TocEntry?) {
        selectedEntry = tocEntry
        updateView()
        // The list scrolls to the entry's index, or to the top when there is no entry.
        tocView.setSelection(tocEntry?.index ?: 0)
    }

    fun updateProgress(state: PlaybackStateCompat?, entry: TocEntry?) {
        adapter.updateProgress(state, entry)
    }

    /**
     * Both values are seconds given to DurationFormatter. When the header is turned off, the call
     * does nothing.
     */
    fun updateProgressHeader(totalProgress: Int, totalRemainingDuration: Int) {
        if (showProgressHeader) {
            tocHeaderProgress.text = DurationFormatter.formatSeconds(totalProgress)
            val remainingDurationString = DurationFormatter.formatSeconds(
                totalRemainingDuration,
                tocDrawer.context.getString(R.string.audiobooksTotalTimeRemainingHoursSeparator),
                tocDrawer.context.getString(R.string.audiobooksTotalTimeRemainingMinutesSeparator),
                showSeconds = false
            )
            tocHeaderRemaining.text = tocDrawer.context.getString(R.string.audiobooksTotalTimeRemaining, remainingDurationString)
        }
    }

    fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(tocDrawer)) {
            drawerLayout.closeDrawer(tocDrawer)
        }
    }

    private fun setAllowSwipe(allowSwipe: Boolean) {
        if (allowSwipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Every row model is rebuilt from scratch, so a change to the selection or the toc recolours
     * the whole list.
     */
    private fun updateView() {
        val viewItems: MutableList<TocEntryViewModel>? = toc?.entries?.mapIndexed { index, entry ->
            TocEntryViewModel.fromTocEntry(drawerLayout.context, entry, index, entry.isSameEntry(selectedEntry))
        }?.toMutableList()
        if (showTotalDurationFooter) {
            // Null durations count as 0; for example, entry durations of 120, null and 60 add up
            // to 180. The footer is added only when this total is above 0.
            var totalDuration = toc?.entries?.sumBy { it.duration ?: 0 } ?: 0
            if (totalDuration > 0) {
                viewItems?.add(TocEntryViewModel.totalDuration(totalDuration))
            }
        }
        adapter.setViewItems(viewItems)
    }
}
