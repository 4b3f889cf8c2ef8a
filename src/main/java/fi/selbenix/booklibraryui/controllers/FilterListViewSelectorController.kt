/*
 * Shows the current filter for one list, chosen by uuid, and opens the fragment that picks a new
 * filter.
 */
package fi.selbenix.booklibraryui.controllers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.R
import java.util.UUID

public class FilterListViewSelectorController(private val filterView: View, private val uuid: UUID) : FilterSelector {

    companion object {
        /**
         * The map is shared across all instances in the process and keyed by uuid, so each list
         * keeps its own choice. This class only reads it.
         */
        val selections = mutableMapOf<UUID, Filter>()
    }

    override val currentSelection: Filter
        get() = selections[uuid] ?: Filter.ALL

    /**
     * Reads currentSelection each time, so calling this again after the map changes refreshes the
     * icon and text.
     */
    public fun updateView() {
        filterView.findViewById<ImageView>(R.id.booklibraryuiFilterItemIcon).setImageResource(currentSelection.imageResourceId)
        filterView.findViewById<TextView>(R.id.booklibraryuiFilterItem).setText(currentSelection.titleResourceId)
    }

    public fun showSelectorView(filters: List<Filter>) {
        val fragment = FilterSelectorFragment.create(filters, uuid, currentSelection)
        BookLibraryController.openFragmentInCurrentTab(fragment)
    }
}
