/*
 * Deletion contract: delete all editions with a callback per edition and then a completion, or
 * delete one edition by id.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Deletes downloaded editions.
 */
interface DownloadedEditionsManager {
    fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)

    fun deleteEdition(editionId: UUID, completion: () -> Unit)
}
