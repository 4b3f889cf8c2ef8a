/*
 * Holds a playback position: a file index, an offset within that file and a progress value. It is
 * Parcelable, so it can be written to and read back from an Android Parcel.
 */
package fi.selbenix.audiobooks

import android.os.Parcel
import android.os.Parcelable

data class Position(val fileIndex: Int, val positionInFile: Long, val progress: Double) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fileIndex)
        parcel.writeLong(positionInFile)
        parcel.writeDouble(progress)
    }

    companion object {
        val beginning = Position(0, 0, 0.0)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Position> {
            // Reads the fields in the order writeToParcel writes them (Int, Long, Double), so
            // changing one order without the other corrupts positions.
            override fun createFromParcel(source: Parcel): Position = Position(
                    source.readInt(), source.readLong(), source.readDouble())

            override fun newArray(size: Int): Array<out Position?> = arrayOfNulls(size)
        }
    }
}
