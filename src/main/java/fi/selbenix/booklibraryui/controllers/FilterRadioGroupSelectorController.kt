/*
 * Shows a segmented control of two or three radio buttons, each standing for one entry of the
 * given filter list, and reports the user's choice. The constructor looks up the buttons and
 * labels the second one from the second filter. It picks the button to check first from the
 * starting selection, then passes the buttons and a click lambda to SegmentedControlController. A
 * click maps the button's position to the filter at the same index, and the listener hears only
 * about real changes.
 */
package fi.selbenix.booklibraryui.controllers

import android.widget.RadioButton
import android.widget.RadioGroup
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.RAssert

class FilterRadioGroupSelectorController(
    radioGroup: RadioGroup,
    private val selectionListener: FilterSelector.SelectionListener,
    filters: List<Filter>,
    initialFilter: Filter? = null
) : FilterSelector {

    /**
     * Only changeSelection writes this after construction; it starts at ALL when no initial filter
     * is given.
     */
    override var currentSelection: Filter = initialFilter ?: Filter.ALL
        private set

    private val segmentedControlController: SegmentedControlController

    init {
        // Buttons pair with filters by index: filters[0] is all books, filters[1] the middle
        // button, filters[2] downloads, so the list must hold two or three entries.
        RAssert.assert(filters.size == 2 || filters.size == 3)

        val allBooksButton =
            radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooks)

        val audiobooksButton =
            radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooksFiltered)

        // Any second filter other than CURRENTLY_READING gets the audiobooks label.
        if (filters[1] == Filter.CURRENTLY_READING) {
            audiobooksButton.text =
                radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_currently_reading)
        } else {
            audiobooksButton.text =
                radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_audiobooks)
        }
        val controlButtons = arrayListOf(allBooksButton, audiobooksButton)

        // With only two filters this stays null, and the downloads button is neither added nor
        // matched.
        val downloadsButton =
            if (filters.size == 3) {
                val button =
                    radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonDownloaded)
                controlButtons.add(button)
                radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonDownloaded)
            } else {
                null
            }

        // For example, an initial DOWNLOADED with two filters gives a null downloadsButton, so the
        // elvis falls back to the all-books button.
        val initialButton =
            when (currentSelection) {
                Filter.ALL -> allBooksButton
                Filter.AUDIOBOOKS, Filter.CURRENTLY_READING -> audiobooksButton
                Filter.DOWNLOADED -> downloadsButton
                else -> {
                    RAssert.fail { "Unexpected filter in list of filters: $currentSelection" }
                    null
                }
            } ?: allBooksButton // Either `null` in `downloadsButton`, or `RAssert.fail`.

        // No button equals the null downloadsButton, so with two filters only the first two
        // branches can fire.
        val changeSelection = { button: RadioButton ->
            when (button) {
                allBooksButton -> changeSelection(filters[0])
                audiobooksButton -> changeSelection(filters[1])
                downloadsButton -> changeSelection(filters[2])
            }
            Unit
        }

        segmentedControlController = SegmentedControlController(
            radioGroup.context,
            controlButtons,
            initialButton,
            changeSelection
        )
    }

    /**
     * A repeated selection is ignored. The field is set before the listener runs, so a listener
     * that reads currentSelection sees the new value.
     */
    private fun changeSelection(filter: Filter) {
        if (currentSelection != filter) {
            currentSelection = filter
            selectionListener.onSelectionDidChange(filter)
        }
    }

}
