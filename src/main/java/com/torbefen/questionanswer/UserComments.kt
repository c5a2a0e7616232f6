/*
 * Holds one comment on a question, with its author's name, image and role and the ids of users who
 * liked it, as a Parcelable so it can pass between Android components. writeToParcel writes the
 * fields in constructor order and CREATOR reads them back in that same order, so the two must
 * change together.
 */
package com.torbefen.questionanswer

import android.os.Parcel
import android.os.Parcelable

data class UserComments (
        val question_id: String,
        val user_id: String,
        val comment: String,
        val likes: Int,
        val activity_time: Long,
        val creation_time: Long,
        val comment_id: String,
        val first_name: String,
        val last_name: String,
        val image: String,
        val role_type: String,
        var liked_by: ArrayList<String>,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(question_id)
        parcel.writeString(user_id)
        parcel.writeString(comment)
        parcel.writeInt(likes)
        parcel.writeLong(activity_time)
        parcel.writeLong(creation_time)
        parcel.writeString(comment_id)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(image)
        parcel.writeString(role_type)
        parcel.writeStringList(liked_by)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserComments> {
        override fun createFromParcel(parcel: Parcel): UserComments {
            // Reads three strings, an Int, two Longs, five strings and then the list, matching the
            // write order; any null string throws at !!, while a null list becomes an empty
            // ArrayList.
            return UserComments(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
                parcel.readLong(), parcel.readLong(), parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.createStringArrayList() ?: ArrayList())
        }

        override fun newArray(size: Int): Array<UserComments?> {
            return arrayOfNulls(size)
        }
    }
}
