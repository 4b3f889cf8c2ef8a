/*
 * Binds a list of TocEntryViewModel rows to a ListView, colouring each row by its type and, for
 * the selected row, showing a progress bar that advances on its own while playback runs.
 * setViewItems replaces the rows, and updateProgress stores the latest playback state together
 * with its entry. Both call notifyDataSetChanged, so getView rebinds the visible rows and reads
 * that stored state. The bar's starting position is worked out at bind time from the reported
 * state. One ValueAnimator is shared by the whole adapter and moves the bar from there; each bind
 * of a progressing row cancels it and replaces it.
 */
package fi.selbenix.audiobooks

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.SystemClock
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.BaseAdapter

class TocViewAdapter(private val layoutInflater: LayoutInflater) : BaseAdapter() {
    private var viewItems: List<TocEntryViewModel>? = null
    private var latestProgressState: PlaybackStateCompat? = null
    private var latestProgressEntry: TocEntry? = null
    /**
     * These colours are resolved once in init, so getView does not look them up on every bind.
     */
    private val colorSelected: Int
    private val colorUnselected: Int
    private val colorNotPlayable: Int
    /**
     * There is only one animator for the adapter, so at most one row's bar is being animated at a
     * time.
     */
    private var progressAnimator: ValueAnimator? = null

    init {
        colorSelected = layoutInflater.context.resources.getColor(R.color.audiobooksTocEntrySelected)
        colorUnselected = layoutInflater.context.resources.getColor(R.color.audiobooksTocEntryUnselected)
        colorNotPlayable = layoutInflater.context.resources.getColor(R.color.audiobooksTocEntryNotPlayable)
    }

    fun setViewItems(viewItems: List<TocEntryViewModel>?) {
        this.viewItems = viewItems
        notifyDataSetChanged()
    }

    /**
     * State and entry are kept only as a pair. If either is null, both are cleared and the progress
     * animation is cancelled, so the progress bar never runs from one half of a pair.
     */
    fun updateProgress(state: PlaybackStateCompat?, entry: TocEntry?) {
        if (state != null && entry != null) {
            latestProgressState = state
            latestProgressEntry = entry
        } else {
            latestProgressState = null
            latestProgressEntry = null
            progressAnimator?.cancel()
        }

        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val viewHolder: TocEntryViewHolder
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.audiobooks_toc_entry, parent, false)
            viewHolder = TocEntryViewHolder(
                view,
                view.findViewById(R.id.audiobooksTocEntryTitleLabel),
                view.findViewById(R.id.audiobooksTocEntryDurationLabel),
                view.findViewById(R.id.audiobooksTocEntryIcon),
                view.findViewById(R.id.audiobooksTocEntryProgressBar),
                view.findViewById(R.id.audiobooksTocEntryDivider),
                view.findViewById(R.id.audiobooksTocEntryProgressBarContainer)
            )
            view.tag = viewHolder
        } else {
            // Re-use old view
            view = convertView
            viewHolder = view.tag as TocEntryViewHolder
        }
        // With no items set, the inflated or recycled view is returned without being bound.
        viewItems?.get(position)?.let { viewItem ->
            when (viewItem.type) {
                TocEntryViewModel.Type.SELECTED -> {
                    viewHolder.title.setTextColor(colorSelected)
                    viewHolder.duration.setTextColor(colorSelected)
                    @Suppress("DEPRECATION")
                    run {
                        viewHolder.view.setBackgroundColor(viewHolder.view.resources.getColor(R.color.audiobooksTocEntrySelectedBackground))
                    }
                }
                TocEntryViewModel.Type.NOT_PLAYABLE -> {
                    viewHolder.title.setTextColor(colorNotPlayable)
                    viewHolder.duration.setTextColor(colorNotPlayable)
                    viewHolder.view.setBackgroundColor(Color.TRANSPARENT)
                }
                TocEntryViewModel.Type.UNSELECTED -> {
                    viewHolder.title.setTextColor(colorUnselected)
                    viewHolder.duration.setTextColor(colorUnselected)
                    viewHolder.view.setBackgroundColor(Color.TRANSPARENT)
                }
                // Only the duration colour is set here, so the title keeps whatever colour the
                // view already had.
                TocEntryViewModel.Type.TOTAL_DURATION -> {
                    viewHolder.duration.setTextColor(colorUnselected)
                    viewHolder.view.setBackgroundColor(Color.TRANSPARENT)
                }
            }
            // The icon is shown or hidden on every bind, because a recycled view may still carry
            // the previous row's visibility.
            if (layoutInflater.context.resources.getBoolean(R.bool.audiobooks_use_icons_in_toc)) {
                setIcon(viewHolder, viewItem.type)
            } else {
                viewHolder.icon.visibility = View.GONE
            }
            // Runs on every bind, so rebinding the selected row restarts its animation from where
            // playback is now.
            updateProgressBarIfNeeded(viewItem, viewHolder)
            viewHolder.title.text = viewItem.title
            // A null duration hides the label, and a present one makes it visible again, since
            // views are reused between rows.
            viewItem.duration?.let {
                viewHolder.duration.text = it
                viewHolder.duration.visibility = View.VISIBLE
            } ?: run {
                viewHolder.duration.visibility = View.GONE
            }
        }
        return view
    }

    private fun updateProgressBarIfNeeded(entry: TocEntryViewModel, holder: TocEntryViewHolder) {
        val showProgressInToc = layoutInflater.context.resources.getBoolean(R.bool.audiobooks_show_progressbar_in_toc)
        if (showProgressInToc) {
            val isSelected = entry.type == TocEntryViewModel.Type.SELECTED
            // The row's entry is compared with == (equals) to the entry that came with the stored
            // state.
            val hasProgress = entry.tocEntry == latestProgressEntry && latestProgressState != null
            if (isSelected && hasProgress) {
                holder.progressBarContainer.visibility = View.VISIBLE
                holder.divider.visibility = View.GONE
                // The bar's maximum is the entry duration times 1000, so it uses the same
                // milliseconds as the playback position; for example, a duration of 90 gives a max
                // of 90000. A null duration gives a max of 0.
                holder.progressBar.max = (latestProgressEntry?.duration ?: 0) * 1000
                // While playing, the player has moved on by the time since the state was reported.
                val position = latestProgressState?.let { state ->
                    state.position + if (state.state != PlaybackStateCompat.STATE_PLAYING) 0L
                    else ((SystemClock.elapsedRealtime() - state.lastPositionUpdateTime) * state.playbackSpeed).toLong()
                }?.toInt() ?: 0
                // Example: a position of 10000 reported 2000 ms ago while playing at speed 1.5
                // gives 10000 + 3000 = 13000. A paused state gives just 10000.
                holder.progressBar.progress = position
                animateProgress(holder, position)
            } else {
                // Both hide branches restore the divider, because a recycled view may have been
                // the selected row before.
                holder.progressBarContainer.visibility = View.GONE
                holder.divider.visibility = View.VISIBLE
            }
        } else {
            holder.progressBarContainer.visibility = View.GONE
            holder.divider.visibility = View.VISIBLE
        }
    }

    private fun animateProgress(holder: TocEntryViewHolder, progress: Int) {
        // The previous animator is cancelled first, otherwise it would keep writing into a holder
        // that may now show a different row.
        progressAnimator?.cancel()
        progressAnimator = null
        // The remaining bar distance is divided by the playback speed to get the real time left.
        // For example, max 90000, progress 30000 and speed 2 give 30000 ms.
        val progressEntryDuration = (holder.progressBar.max - progress) / (latestProgressState?.playbackSpeed ?: 1.0f)
        // It animates only while playing with time left, so a paused entry's bar stays at the
        // computed position.
        if (progressEntryDuration > 0 && latestProgressState?.state == PlaybackStateCompat.STATE_PLAYING) {
            // A linear interpolator makes the bar move at a constant rate that matches playback,
            // from the current position to the end.
            progressAnimator = ValueAnimator.ofInt(progress, holder.progressBar.max).setDuration(progressEntryDuration.toLong()).apply {
                interpolator = LinearInterpolator()
                addUpdateListener {
                    holder.progressBar.progress =
                        (it.animatedValue ?: 0) as Int
                }
                start()
            }
        }
    }

    private fun setIcon(holder: TocEntryViewHolder, type: TocEntryViewModel.Type) {
        val iconResId = when (type) {
            TocEntryViewModel.Type.SELECTED -> R.drawable.audiobooks_player_toc_entry_ic_selected
            TocEntryViewModel.Type.NOT_PLAYABLE -> R.drawable.audiobooks_player_toc_entry_ic_not_playable
            TocEntryViewModel.Type.UNSELECTED -> R.drawable.audiobooks_player_toc_entry_ic_unselected
            // Total-duration rows have no icon.
            TocEntryViewModel.Type.TOTAL_DURATION -> null
        }
        if (iconResId != null) {
            holder.icon.visibility = View.VISIBLE
            holder.icon.setImageResource(iconResId)
        } else {
            holder.icon.visibility = View.GONE
        }
    }

    override fun getItem(position: Int): Any {
        // The !! throws if no items have been set.
        return viewItems?.get(position)!!
    }

    override fun getCount(): Int {
        return viewItems?.size ?: 0
    }

    override fun isEnabled(position: Int): Boolean {
        // Rows are disabled unless their model is clickable, and also when there are no items.
        return viewItems?.get(position)?.isClickable ?: false
    }

    override fun getItemId(position: Int): Long {
        // The list position itself serves as the row id.
        return position.toLong()
    }

}
