/*
 * Declares a filter control's current Filter and a nested listener for changes to it.
 */
package fi.selbenix.booklibraryui.controllers

/**
 * A control that holds one chosen Filter and tells its listener when the user picks another.
 */
interface FilterSelector {
    val currentSelection: Filter

    interface SelectionListener {
        fun onSelectionDidChange(filter: Filter)
    }
}
