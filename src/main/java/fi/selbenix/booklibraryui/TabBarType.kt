/*
 * A plain two-value enum for where the tab bar is placed.
 */
package fi.selbenix.booklibraryui

/**
 * Where the library's tab bar stands: above the content or below it.
 */
enum class TabBarType {
    TOP, BOTTOM
}
