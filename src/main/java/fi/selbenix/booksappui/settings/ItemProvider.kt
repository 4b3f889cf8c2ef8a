/*
 * Contract that returns a list of extra settings rows.
 */
package fi.selbenix.booksappui.settings

/**
 * Gives extra rows for the account group of the settings list.
 */
interface ItemProvider {
    fun items(): List<SettingsViewModelItem>
}
