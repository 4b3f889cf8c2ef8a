/*
 * Carries a book's title, its author and a music flag between Android components as a Parcelable
 * value. writeToParcel writes the two strings and then the flag as an int, and CREATOR reads them
 * back in that same order.
 */
package fi.selbenix.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class AudiobookInfo(val title: String, val author: String, val isMusic: Boolean) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudiobookInfo> =
            object : Parcelable.Creator<AudiobookInfo> {
                override fun createFromParcel(`in`: Parcel): AudiobookInfo {
                    // Reads must follow the order used in writeToParcel. Any nonzero int counts as
                    // music, and a null string read fails at the !! assertion.
                    return AudiobookInfo(`in`.readString()!!, `in`.readString()!!, `in`.readInt() != 0)
                }

                override fun newArray(size: Int): Array<AudiobookInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(author)
        parcel.writeInt(if (isMusic) 1 else 0)
    }
}
