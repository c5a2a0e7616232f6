/*
 * Parcelable pairing an optional user with that user's story groups, so lists of these can travel
 * as intent extras. Fields are read back in the same order writeToParcel writes them (list, then
 * user).
 */
package com.torbefen.stories

import android.os.Parcel
import android.os.Parcelable

data class AllStoriesResult(
    val stories: ArrayList<SingleUserStories>?,
    val user: User?
) : Parcelable {
    /**
     * The list is created here before reading, so a parcel-built instance never has a null stories
     * list.
     */
    constructor(parcel: Parcel) : this(
        ArrayList<SingleUserStories>().apply {
            parcel.readList(this, SingleUserStories::class.java.classLoader)
        },
        parcel.readParcelable(User::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeList(stories)
        parcel.writeParcelable(user, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AllStoriesResult> {
        override fun createFromParcel(parcel: Parcel): AllStoriesResult {
            return AllStoriesResult(parcel)
        }

        override fun newArray(size: Int): Array<AllStoriesResult?> {
            return arrayOfNulls(size)
        }
    }
}
