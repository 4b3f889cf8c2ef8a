/*
 * Base type of the settings rows; each subclass picks one of four layout types.
 */
package fi.selbenix.booksappui.settings

/**
 * One row of the settings list; its type picks the row's layout.
 */
abstract class SettingsViewModelItem {
    enum class Type { MENU, VERSION, GROUP_TITLE, SUBSCRIPTION }

    abstract val type: Type
}
