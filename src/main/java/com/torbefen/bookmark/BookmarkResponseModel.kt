/*
 * Holds the bookmark API response: a numeric code that the fragment checks against 200, a status
 * flag and the user groups.
 */
package com.torbefen.bookmark

import android.os.Parcel
import android.os.Parcelable

data class BookmarkResponseModel(
    val code: Int,
    val status: Boolean,
    val data: Data
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        TODO("data")
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // The status is stored as one byte, 1 for true and 0 for false, and is read back as true
        // when the byte is nonzero.
        parcel.writeByte(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookmarkResponseModel> {
        override fun createFromParcel(parcel: Parcel): BookmarkResponseModel {
            return BookmarkResponseModel(parcel)
        }

        override fun newArray(size: Int): Array<BookmarkResponseModel?> {
            return arrayOfNulls(size)
        }
    }
}
