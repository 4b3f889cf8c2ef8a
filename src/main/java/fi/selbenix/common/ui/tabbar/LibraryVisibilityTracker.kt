/*
 * A single process-wide mutable flag, false until some code sets it.
 */
package fi.selbenix.common.ui.tabbar

/**
 * Whether the library screen is showing; tabs handle back presses only while it is.
 */
object LibraryVisibilityTracker {
    var isLibraryVisible: Boolean = false
}
