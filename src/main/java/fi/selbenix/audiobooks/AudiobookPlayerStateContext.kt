/*
 * Parcelable values that mark whether a track change or a book completion is about to happen or
 * has already happened.
 */
package fi.selbenix.audiobooks

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Why the playback state changed, sent with the state in its extras.
 */
@Parcelize
enum class AudiobookPlayerStateContext : Parcelable {
    TRACK_WILL_CHANGE,
    TRACK_DID_CHANGE,
    BOOK_WILL_COMPLETE,
    BOOK_DID_COMPLETE
}
