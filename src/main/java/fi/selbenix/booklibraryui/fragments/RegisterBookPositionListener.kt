/*
 * Given a BookPositions controller, registers the fragment's bookPositionListener under this guid
 * so that position updates for the book reach the fragment.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.common.Guid

internal class RegisterBookPositionListener(
    private val guid: Guid, private val fragment: BookDetailsFragment
) : Function1<BookPositions, Unit> {
    override fun invoke(positions: BookPositions) {
        positions.register(guid, fragment.bookPositionListener)
    }
}
