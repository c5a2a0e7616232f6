/*
 * Wraps a list of story results and a count, and parcels them as the list first and then the
 * count, read back in that order.
 */
package com.torbefen.stories

import android.os.Parcel
import android.os.Parcelable

data class StoriesData(
    val results: ArrayList<AllStoriesResult>?,
    val count: Int
) : Parcelable {
    constructor(parcel: Parcel) : this(
        ArrayList<AllStoriesResult>().apply { parcel.readList(this, AllStoriesResult::class.java.classLoader) },
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(results)
        parcel.writeInt(count)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StoriesData> {
        override fun createFromParcel(parcel: Parcel): StoriesData {
            return StoriesData(parcel)
        }

        override fun newArray(size: Int): Array<StoriesData?> {
            return arrayOfNulls(size)
        }
    }

}
