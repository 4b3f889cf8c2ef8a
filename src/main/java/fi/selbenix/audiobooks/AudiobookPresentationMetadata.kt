/*
 * Holds what is needed to present an audiobook, namely its GUID string, cover file and
 * AudiobookInfo, and implements Parcelable by hand so it can travel in Parcels.
 */
package fi.selbenix.audiobooks

import android.os.Parcel
import android.os.Parcelable
import java.io.File

data class AudiobookPresentationMetadata(
    internal val guidString: String,
    internal val coverImageFile: File,
    internal val info: AudiobookInfo
) : Parcelable {
    /**
     * Write order must match createFromParcel: string, serialized File, then AudiobookInfo's own
     * layout.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(guidString)
        parcel.writeSerializable(coverImageFile)
        info.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<AudiobookPresentationMetadata> {
        override fun createFromParcel(`in`: Parcel): AudiobookPresentationMetadata =
            AudiobookPresentationMetadata(
                guidString = `in`.readString()!!,
                coverImageFile = `in`.readSerializable() as File,
                info = AudiobookInfo.CREATOR.createFromParcel(`in`)
            )

        override fun newArray(size: Int): Array<AudiobookPresentationMetadata?> =
            arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as the static field Android's Parcelable lookup expects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AudiobookPresentationMetadata> = Creator()
    }
}
