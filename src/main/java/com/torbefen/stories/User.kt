/*
 * Holds a user's name parts, image, id and role type as nullable strings, and parcels them so they
 * can be passed between components.
 */
package com.torbefen.stories

import android.os.Parcel
import android.os.Parcelable

data class User(
    val username: String?,
    val first_name: String?,
    val last_name: String?,
    val image: String?,
    val _id: String?,
    val role_type: String?
) : Parcelable {
    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Reordering either side
     * silently swaps fields.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so null fields survive the round
        // trip.
        parcel.writeString(username)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(image)
        parcel.writeString(_id)
        parcel.writeString(role_type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

}
