/*
 * The integrator's hook, with paired callbacks for entering and leaving the top level of the
 * library tab.
 */
package fi.selbenix.booklibraryui

/**
 * Told when the user reaches the top level of the library tab, and when they leave it.
 */
interface LibraryNavigationDelegate {
    fun onDidNavigateToLibraryTabTopLevel()

    fun onDidNavigateFromLibraryTabTopLevel()
}
