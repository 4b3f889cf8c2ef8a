/*
 * Pushes a fixed URL into a position sync service when one is present; an empty Optional or a null
 * updateUrl callback leaves it doing nothing.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.common.Optional
import java.net.URL

internal class PositionSyncUrlUpdate(
    private val url: URL
) : (Optional<PositionSyncService>) -> Unit {

    override fun invoke(syncService: Optional<PositionSyncService>) {
        syncService.value?.updateUrl?.let { it(url) }
    }
}
