/*
 * Part of the stand-in for the e-book reader engine (see Library.kt): the app hands the reader the
 * reading positions synced between devices through this.
 */
package fi.selbenix.books

import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable

interface SyncedReadingPositionProvider {
    val updatedObservable: Observable<Unit>
    fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker?
    fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker?
}
