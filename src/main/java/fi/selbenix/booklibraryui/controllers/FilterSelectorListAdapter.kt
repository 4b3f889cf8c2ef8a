/*
 * Shows filter rows in a RecyclerView, each with an icon, a title and a count of matching entries.
 * The row for the current selection is highlighted and taps are forwarded. setFilters replaces the
 * whole list and the selection together and rebinds every row. Until it is called, the adapter
 * shows no rows.
 */
package fi.selbenix.booklibraryui.controllers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.adapters.BookLibraryListViewHolder

class FilterSelectorListAdapter(
    private val layoutInflater: LayoutInflater,
    private val onClickListener: (Filter) -> Unit
) : RecyclerView.Adapter<BookLibraryListViewHolder>() {

    /**
     * Each pair holds a filter and the number of library entries it matches.
     */
    private var filters: List<Pair<Filter, Int>>? = null
    private var currentSelection: Filter? = null

    fun setFilters(filters: List<Pair<Filter, Int>>, currentSelection: Filter) {
        this.filters = filters
        this.currentSelection = currentSelection
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookLibraryListViewHolder {
        return BookLibraryListViewHolder(layoutInflater.inflate(R.layout.booklibraryui_media_filter_picker_item, parent, false))
    }

    override fun onBindViewHolder(holder: BookLibraryListViewHolder, position: Int) {
        // Only the first row shows the top divider; other rows set it to GONE explicitly because
        // recycled holders keep their earlier visibility.
        if (position == 0) {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_filter_item_top_divider).visibility = View.VISIBLE
        } else {
            holder.view.findViewById<LinearLayout>(R.id.booklibraryui_filter_item_top_divider).visibility = View.GONE
        }

        filters?.let {
            val filter = it[position] ?: return

            val icon = holder.view.findViewById(R.id.booklibraryuiFilterItemIcon) as ImageView
            icon.setImageResource(filter.first.imageResourceId)

            val text = holder.view.findViewById(R.id.booklibraryuiFilterItem) as TextView
            text.setText(filter.first.titleResourceId)

            // Background colour, count and click listener are set only when the view's resources
            // are available.
            holder.view.context?.resources?.let { resources ->
                if (filter.first == currentSelection) {
                    holder.view.setBackgroundColor(
                        ResourcesCompat.getColor(resources, R.color.booklibraryuiFilterListItemBackgroundSelected, null)
                    )
                } else {
                    holder.view.setBackgroundColor(
                        ResourcesCompat.getColor(resources, R.color.booklibraryuiFilterListItemBackground, null)
                    )
                }

                holder.view.findViewById<TextView>(R.id.booklibraryuiFilterItemCount).visibility = View.VISIBLE
                holder.view.findViewById<TextView>(R.id.booklibraryuiFilterItemCount).text =
                    filter.second.toString()

                // The listener is set again on every bind, so a recycled row reports the filter it
                // currently shows.
                holder.view.setOnClickListener {
                    onClickListener(filter.first)
                }
            }
        }
    }

    /**
     * This is zero before setFilters is first called, so the list starts empty.
     */
    override fun getItemCount(): Int = filters?.count() ?: 0
}
