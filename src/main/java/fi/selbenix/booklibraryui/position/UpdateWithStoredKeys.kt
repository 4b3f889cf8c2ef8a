/*
 * A position-sync command that carries a string-to-string device key map, shaped like
 * StoredData's.
 */
package fi.selbenix.booklibraryui.position

data class UpdateWithStoredKeys(val deviceKeys: Map<String, String>) : PositionSyncCommand()
