/*
 * Shows a screen that lists filters with the number of library entries each one matches, and hands
 * the picked filter back to its opener. create packs the filter ordinals, a selection UUID and the
 * current selection into the arguments, and onCreate unpacks them. onCreateView builds the list
 * and fills it at once if a library is already held. onBookLibraryUpdated runs the library filter
 * controller and passes each filter's entry count to the adapter. A tap stores the filter in
 * FilterListViewSelectorController.selections under the UUID, then pops the back stack, so the
 * result is read by that key.
 */
package fi.selbenix.booklibraryui.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.common.RAssert
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.tryCatch
import fi.selbenix.rxjava.functions.Consumer
import java.util.UUID

class FilterSelectorFragment : ActionBarUpdatingFragment() {

    private var filters: List<Filter>? = null

    private var listView: RecyclerView? = null
    private var listViewManager: RecyclerView.LayoutManager? = null
    private var listViewAdapter: FilterSelectorListAdapter? = null

    /**
     * Key for the shared selections map; a fresh random UUID is used when the arguments lack one.
     */
    private var selectionUuid: UUID? = null
    var currentSelection: Filter? = null

    private val filterController: ProviderSingleWrapper<LibraryFilterController> =
        Provider.libraryFilterController

    override val actionBarId: Int? get() {
        return null
    }

    override val actionBarTitle: String? get() =
        context?.resources?.getString(R.string.booklibraryui_title_library)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RAssert.assert(arguments != null)
        // Ordinals are turned back into Filter values by position, so this depends on the enum
        // order matching the one used in create.
        filters = arguments?.getIntArray(KEY_FILTERS)?.map { Filter.values()[it] }
        selectionUuid = (arguments?.getSerializable(KEY_SELECTION_UUID) as? UUID)
            ?: UUID.randomUUID()
        // Bundle.getInt returns 0 for a missing key, so a missing selection becomes the first
        // Filter constant.
        currentSelection = Filter.values()[arguments?.getInt(KEY_CURRENT_SELECTION) ?: 0]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.booklibraryui_fragment_filter, container, false)

        listViewManager = LinearLayoutManager(context)
        listViewAdapter = FilterSelectorListAdapter(inflater) { didSelectFilter(it) }
        listView = view.findViewById<RecyclerView>(R.id.booklibraryuiFilterList).apply {
            setHasFixedSize(true)
            layoutManager = listViewManager
            adapter = listViewAdapter
        }

        // Fills the list at once when a library is already loaded; later changes come through
        // onBookLibraryUpdated.
        BookLibraryHolder.bookLibrary?.let { onBookLibraryUpdated(it) }
        return view
    }

    /**
     * Once the adapter is cleared, filter results that arrive after the view is gone hit the
     * null-safe call in the consumer and are dropped.
     */
    override fun onDestroyView() {
        listView = null
        listViewAdapter = null
        listViewManager = null
        super.onDestroyView()
    }

    /**
     * Nothing is shown while filters is null. For example, a result Pair(ALL, 12 entries) reaches
     * the adapter as Pair(ALL, 12), with ALL highlighted if no selection is set.
     */
    override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
        filters?.let { localFilters ->
            filterController.get { controller ->
                val consumer = object : Consumer<List<Pair<Filter, List<BookLibraryEntry>>>> {
                    override fun accept(value: List<Pair<Filter, List<BookLibraryEntry>>>) {
                        listViewAdapter?.setFilters(value.map { Pair(it.first, it.second.size) }, currentSelection ?: Filter.ALL)
                    }
                }
                controller.apply(localFilters, bookLibrary).subscribe(consumer)
            }
        }
    }

    /**
     * The choice is written to the shared map before the back stack is popped.
     */
    private fun didSelectFilter(filter: Filter) {
        selectionUuid?.let {
            FilterListViewSelectorController.selections[it] = filter
        }
        tryCatch({
            fragmentManager?.popBackStack()
        })
    }


    companion object {

        private const val KEY_SELECTION_UUID = "selectionuuid"
        private const val KEY_CURRENT_SELECTION = "currentselection"
        private const val KEY_FILTERS = "filters"

        /**
         * Filters travel as enum ordinals in an int array and the UUID as a Serializable, both of
         * which a Bundle can hold.
         */
        fun create(filters: List<Filter>, selectionUuid: UUID, currentSelection: Filter): FilterSelectorFragment {
            val fragment = FilterSelectorFragment()
            val arguments = Bundle()
            arguments.putIntArray(KEY_FILTERS, filters.map { it.ordinal }.toIntArray())
            arguments.putSerializable(KEY_SELECTION_UUID, selectionUuid)
            arguments.putInt(KEY_CURRENT_SELECTION, currentSelection.ordinal)
            fragment.arguments = arguments
            return fragment
        }
    }
}
