/*
 * Holds one question's details and makes them Parcelable. writeToParcel writes the fields in a
 * fixed order, and the secondary constructor reads them back in exactly that order; CREATOR calls
 * that constructor to rebuild an instance. Adding, removing or reordering a field means changing
 * both sides together, or every later value is read misaligned. Booleans travel as single bytes,
 * and the two lists go through writeList and readList.
 */
package com.torbefen.questionanswer

import android.os.Parcel
import android.os.Parcelable

data class QuestionDetails (
        val user_id: String?,
        val topic: String?,
        val question: String?,
        val likes: Int,
        val activity_time: Long,
        val creation_time: Long,
        val question_id: String?,
        var first_name: String?,
        var last_name: String?,
        var image: String?,
        val topic_name: String?,
        var role_type: String?,
        val comments: ArrayList<UserComments>,
        var liked_by: ArrayList<String>,
        var isBookmarked: Boolean,
        var event_start_time: Long,
        var event_end_time: Long,
        var event_image: String?,
        var blog_url: String?,
        var paid_event: Boolean?
) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, so a mismatch shifts every
     * later read.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            ArrayList<UserComments>().apply { parcel.readList(this, UserComments::class.java.classLoader) },
            ArrayList<String>().apply { parcel.readList(this, String::class.java.classLoader) },
            parcel.readByte() != 0.toByte(),
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(user_id)
        parcel.writeString(topic)
        parcel.writeString(question)
        parcel.writeInt(likes)
        parcel.writeLong(activity_time)
        parcel.writeLong(creation_time)
        parcel.writeString(question_id)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(image)
        parcel.writeString(topic_name)
        parcel.writeString(role_type)
        // Each element goes through Parcel.writeValue, so UserComments must be a type Parcel can
        // marshal.
        parcel.writeList(comments)
        parcel.writeList(liked_by)
        // Written as 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte(if (isBookmarked) 1 else 0)
        parcel.writeLong(event_start_time)
        parcel.writeLong(event_end_time)
        parcel.writeString(event_image)
        parcel.writeString(blog_url)
        // A null paid_event is written as 0, so after a round trip it comes back as false, not
        // null.
        parcel.writeByte(if (paid_event == true) 1 else 0)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR when unparcelling, so the name must stay.
     */
    companion object CREATOR : Parcelable.Creator<QuestionDetails> {
        override fun createFromParcel(parcel: Parcel): QuestionDetails {
            return QuestionDetails(parcel)
        }

        /**
         * Returns an all-null array of the requested size for the caller to fill.
         */
        override fun newArray(size: Int): Array<QuestionDetails?> {
            return arrayOfNulls(size)
        }
    }
}
