/*
 * Decides which reading position a book opens at when another device has also synced one, and
 * signals when the position should be checked again. Both position overloads end in the
 * lambda-based one. It takes this device's position from the saved marker, then from the
 * provider's this-device record, then from the book's beginning. It looks up the other device's
 * position and, only when one exists and the page indexes differ, asks the user in a dialog.
 * afterForegroundPositionUpdate merges a running count of onResume calls with the provider's
 * update stream, so onResume must be called from the host's resume for that stream to advance.
 */
package fi.selbenix.books

import android.app.Activity
import android.app.AlertDialog
import fi.selbenix.common.Guid
import fi.selbenix.common.rx.Singles
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.BiFunction
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Holds no reading state of its own; every position comes from the provider or the caller at the
 * time of the call.
 */
class SyncedPositionController(
    private val syncedPositionProvider: SyncedReadingPositionProvider
) {
    /**
     * Fed only by onResume and read only through afterForegroundPositionUpdate.
     */
    private val foregroundObservable: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Uses the interactor's current marker as the saved position, so an open reading session takes
     * precedence over any synced this-device record.
     */
    fun position(readingInteractor: ReadingInteractor, bookId: Guid, activity: Activity): Single<PositionChoiceResult> {
        return position(
            readingInteractor::getPageIndexForPositionMarker,
            bookId,
            readingInteractor.currentPositionMarker,
            activity
        )
    }

    fun position(
        pageForPositionMarker: (PositionMarker) -> Int,
        bookId: Guid,
        savedPosition: PositionMarker?,
        activity: Activity
    ): Single<PositionChoiceResult> {
        // A non-null saved position wins outright; the provider is asked only when there is none.
        val thisDeviceSyncedPosition: PositionMarker? = savedPosition ?: thisDeviceSyncedPosition(bookId)
        // Falls back to the start of the book so that the page lookup and the result always have a
        // marker to work with.
        val updatedThisDeviceSyncedPosition = thisDeviceSyncedPosition ?: PositionMarker.beginningPositionMarker()

        val otherDeviceSyncedPosition: PositionMarker? = syncedPosition(bookId)

        // Without an other-device position no dialog is shown and the result is this device's
        // position with the flag false.
        return otherDeviceSyncedPosition?.let { otherPosition ->
            alertForPositionChoice(
                updatedThisDeviceSyncedPosition,
                pageForPositionMarker(updatedThisDeviceSyncedPosition),
                otherPosition,
                pageForPositionMarker(otherPosition),
                activity
            )
        } ?: Single.just(PositionChoiceResult(updatedThisDeviceSyncedPosition, false))
    }

    fun afterForegroundPositionUpdate(): Observable<Unit> {
        // Turns each resume into a rising total, e.g. three onResume calls give 1, 2, 3.
        val foregroundReleases: Observable<Int> = foregroundObservable.scan(0) { total: Int, _: Unit -> total + 1 }
        val updatedObservable: Observable<Unit> = syncedPositionProvider.updatedObservable
        // Both values are dropped; subscribers get a Unit with no detail of which source fired.
        return Observable.combineLatest(
            foregroundReleases,
            updatedObservable,
            BiFunction { _: Int, _: Unit -> Unit }
        )
    }

    fun onResume() {
        foregroundObservable.onNext(Unit)
    }

    private fun syncedPosition(bookId: Guid): PositionMarker? {
        return syncedPositionProvider.latestReadingPositionOnOtherDevice(bookId)
    }

    private fun thisDeviceSyncedPosition(bookId: Guid): PositionMarker? {
        return syncedPositionProvider.latestReadingPositionOnThisDevice(bookId)
    }

    private fun alertForPositionChoice(
        thisDeviceSyncedPosition: PositionMarker,
        thisDeviceSyncedPositionPageIndex: Int,
        otherDeviceSyncedPosition: PositionMarker,
        otherDeviceSyncedPositionPageIndex: Int,
        activity: Activity
    ): Single<PositionChoiceResult> {
        // Equal indexes mean both devices are on the same page, e.g. 4 and 4, so there is nothing
        // to choose and the flag stays false.
        if (thisDeviceSyncedPositionPageIndex == otherDeviceSyncedPositionPageIndex) {
            return Single.just(PositionChoiceResult(thisDeviceSyncedPosition, false))
        }
        // Indexes are zero-based and shown plus one; index 0 gets a first-page wording that
        // carries only the other page, e.g. this 0 and other 11 shows page 12. Both being 0 was
        // already handled above.
        val message = when {
            thisDeviceSyncedPositionPageIndex == 0 -> {
                activity.getString(
                    R.string.books_position_choice_message_this_first_page,
                    otherDeviceSyncedPositionPageIndex + 1
                )
            }
            otherDeviceSyncedPositionPageIndex == 0 -> {
                activity.getString(
                    R.string.books_position_choice_message_other_first_page,
                    thisDeviceSyncedPositionPageIndex + 1
                )
            }
            else -> {
                activity.getString(
                    R.string.books_position_choice_message,
                    thisDeviceSyncedPositionPageIndex + 1,
                    otherDeviceSyncedPositionPageIndex + 1
                )
            }
        }

        // The Single completes from a button press or from cancelling the dialog (back key or a
        // tap outside), and each sets the flag to true. Jump takes the other device's position;
        // stay and cancelling keep this device's.
        return Singles.fromClosure { fulfill: (PositionChoiceResult) -> Unit, _ ->
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.books_position_choice_title))
                .setMessage(message)
                .setPositiveButton(
                    activity.getString(R.string.books_position_choice_buttons_jump)
                ) { _, _ -> fulfill(PositionChoiceResult(otherDeviceSyncedPosition, true)) }
                .setNegativeButton(
                    activity.getString(R.string.books_position_choice_buttons_stay)
                ) { _, _ -> fulfill(PositionChoiceResult(thisDeviceSyncedPosition, true)) }
                .setOnCancelListener { fulfill(PositionChoiceResult(thisDeviceSyncedPosition, true)) }
                .create()
                .show()
        }
    }
}
