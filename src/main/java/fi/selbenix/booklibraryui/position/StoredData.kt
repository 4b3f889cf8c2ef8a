/*
 * Holds the stored string-to-string device key map, wrapped by the Updated load state.
 */
package fi.selbenix.booklibraryui.position

internal data class StoredData(
    val deviceKeys: Map<String, String>,
)
