/*
 * Carries the parameters of a user-list request as one Parcelable object: email, arrival country,
 * city and province, buddy type, service offered, sex, age, origin, languages, names, group code,
 * and the count and offset ints. Every field except count and offset may be null.
 */
package com.torbefen.home.student

import android.os.Parcel
import android.os.Parcelable

data class UsersListRequestModel(val email: String?,
                                 val arrival_country: String?,
                                 val buddy_type: String?,
                                 val arrival_city:String?,
                                 val arrival_province:String?,
                                 val service_offered:String?,
                                 val count:Int,
                                 val offset:Int,
                                 val sex: String?,
                                 val age: String?,
                                 val origin: String?,
                                 val languages: String?,
                                 val first_name: String?,
                                 val last_name: String?,
                                 val group_code: String?

                          ):Parcelable{
    /**
     * Reads values in exactly the order writeToParcel writes them: six strings, then count and
     * offset, then seven more strings. A field added or moved in one place must be added or moved
     * in the same spot in the other, or later values are read into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        with(parcel) {
            writeString(email)
            writeString(arrival_country)
            writeString(buddy_type)
            writeString(arrival_city)
            writeString(arrival_province)
            writeString(service_offered)
            // The two ints sit between the string groups, so readInt must come at the same point
            // in the constructor.
            writeInt(count)
            writeInt(offset)
            writeString(sex)
            writeString(age)
            writeString(origin)
            writeString(languages)
            writeString(first_name)
            writeString(last_name)
            writeString(group_code)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this companion by the name CREATOR to rebuild instances from a Parcel.
     * newArray returns an array of nulls of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<UsersListRequestModel> {
        override fun createFromParcel(parcel: Parcel): UsersListRequestModel {
            return UsersListRequestModel(parcel)
        }

        override fun newArray(size: Int): Array<UsersListRequestModel?> {
            return arrayOfNulls(size)
        }
    }
}
