/*
 * Carries a fellow-aspirants list with a result code and status flag across Android components as
 * a Parcel. The outer class writes code and status, then the nested message data appends its own
 * fields. Reading follows that same order, so both layers must change together.
 */
package com.torbefen.home.student

import android.os.Parcel
import android.os.Parcelable

data class FellowAspirantsList(
    val code: Int,
    val status: Boolean,
    val message: FellowAspirantMessageData
):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeByte(if (status) 1 else 0)
        // Appended inline with no class name, so the reader must call
        // FellowAspirantMessageData(parcel) at exactly this point.
        message.writeToParcel(parcel, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FellowAspirantsList> {
        override fun createFromParcel(parcel: Parcel): FellowAspirantsList {
            return FellowAspirantsList(parcel.readInt(), parcel.readByte() != 0.toByte(), FellowAspirantMessageData(parcel))
        }

        override fun newArray(size: Int): Array<FellowAspirantsList?> {
            return arrayOfNulls(size)
        }
    }

    data class FellowAspirantMessageData(
        val count:Int,
        val aspirants:ArrayList<UserDetails>
    ):Parcelable{
        /**
         * Reads count, then fills a fresh list. readList appends into the list passed in and loads
         * its elements with the UserDetails class loader.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            arrayListOf<UserDetails>().apply {
                parcel.readList(this, UserDetails::class.java.classLoader)
            }) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // count is written as its own value, not taken from aspirants.size.
            parcel.writeInt(count)
            parcel.writeList(aspirants)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<FellowAspirantMessageData> {
            override fun createFromParcel(parcel: Parcel): FellowAspirantMessageData {
                return FellowAspirantMessageData(parcel)
            }

            override fun newArray(size: Int): Array<FellowAspirantMessageData?> {
                return arrayOfNulls(size)
            }
        }

    }
}
