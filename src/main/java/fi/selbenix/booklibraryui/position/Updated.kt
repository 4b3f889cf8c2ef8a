/*
 * A load state that holds StoredData, which in turn holds only the device key map.
 */
package fi.selbenix.booklibraryui.position

internal data class Updated(val storedData: StoredData) : LoadState()
