/*
 * A callback interface for a tab that has just become visible.
 */
package fi.selbenix.common.ui.tabbar

interface TabVisibility {
    fun onTabDidBecomeVisible()
}
