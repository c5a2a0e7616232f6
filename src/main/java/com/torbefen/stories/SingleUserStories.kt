/*
 * Carries one story's image, text, id, timestamps and read flag, and flattens it into a Parcel and
 * rebuilds it through CREATOR so it can travel in a Bundle. The constructor must read the fields
 * in the same order that writeToParcel writes them.
 */
package com.torbefen.stories

import android.os.Parcel
import android.os.Parcelable

data class SingleUserStories(
    val image_url: String?,
    val text: String?,
    val _id: String?,
    val created: Long?,
    val updated: Long?,
    val expiry_datetime: Long?,
    val story_read: Boolean?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readByte() != 0.toByte()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image_url)
        parcel.writeString(text)
        parcel.writeString(_id)
        // Null timestamps are written as 0, so they come back as 0 rather than null.
        parcel.writeLong(created ?: 0)
        parcel.writeLong(updated ?: 0)
        parcel.writeLong(expiry_datetime ?: 0)
        // A null story_read is written as 0 and comes back as false.
        parcel.writeByte(if (story_read==true) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SingleUserStories> {
        override fun createFromParcel(parcel: Parcel): SingleUserStories {
            return SingleUserStories(parcel)
        }

        override fun newArray(size: Int): Array<SingleUserStories?> {
            return arrayOfNulls(size)
        }
    }

}
