/*
 * Pairs a continuous-updates flag with a callback taking a guid, optional marker and position.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.audiobooks.Position
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Guid

data class PositionUpdate(
        val continuousUpdates: Boolean,
        val callback: (Guid, PositionMarker?, Position?) -> Unit
)
