/*
 * Counterpart to the register action: removes the fragment's bookPositionListener for this guid
 * from a BookPositions controller, passing the same listener property.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

internal class UnregisterBookPositionListener(
    private val guid: Guid, private val fragment: BookDetailsFragment
) : Function1<BookPositions, Unit> {
    override fun invoke(positions: BookPositions) {
        positions.unregister(guid, fragment.bookPositionListener)
    }
}
