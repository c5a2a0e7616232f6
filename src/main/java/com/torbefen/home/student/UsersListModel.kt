/*
 * Holds a user-list response made of a numeric code, a status flag and a list of UserDetails, and
 * writes it to and rebuilds it from a Parcel.
 */
package com.torbefen.home.student

import android.os.Parcel
import android.os.Parcelable

data class UsersListModel(val code: Int,
                          val status: Boolean,
                          val message: ArrayList<UserDetails>
):Parcelable{
    /**
     * Reads fields in the same order writeToParcel writes them: int, byte, list. The status comes
     * back true for any non-zero byte, and it is written as 1 or 0.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readByte() != 0.toByte(),
            ArrayList<UserDetails>().apply {
                // readList fills the new list using the UserDetails class loader, so it can only
                // restore elements that writeList was able to write.
                parcel.readList(this, UserDetails::class.java.classLoader)
            }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        with(parcel) {
            writeInt(code)
            writeByte(if (status) 1 else 0)
            writeList(message)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UsersListModel> {
        override fun createFromParcel(parcel: Parcel): UsersListModel {
            return UsersListModel(parcel)
        }

        override fun newArray(size: Int): Array<UsersListModel?> {
            return arrayOfNulls(size)
        }
    }
}
