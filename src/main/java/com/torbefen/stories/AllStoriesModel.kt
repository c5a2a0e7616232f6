/*
 * API response wrapper holding a code, a status flag and optional StoriesData, made Parcelable so
 * it can pass through Intents and Bundles.
 */
package com.torbefen.stories

import android.os.Parcel
import android.os.Parcelable

data class AllStoriesModel(val code:Int, val status: Boolean, val data: StoriesData?) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; the status is one byte, where
     * nonzero means true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readParcelable(StoriesData::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeByte(if (status) 1 else 0)
        parcel.writeParcelable(data, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android's Parcelable mechanism rebuilds instances through this CREATOR companion.
     */
    companion object CREATOR : Parcelable.Creator<AllStoriesModel> {
        override fun createFromParcel(parcel: Parcel): AllStoriesModel {
            return AllStoriesModel(parcel)
        }

        override fun newArray(size: Int): Array<AllStoriesModel?> {
            return arrayOfNulls(size)
        }
    }
}
