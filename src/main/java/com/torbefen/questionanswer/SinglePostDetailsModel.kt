/*
 * Wraps a response code, a status flag and one optional question detail, and makes the response
 * parcelable for Android.
 */
package com.torbefen.questionanswer

import android.os.Parcel
import android.os.Parcelable

data class SinglePostDetailsModel(val code: Int, val status: Boolean, val message: QuestionDetails?) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeByte(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SinglePostDetailsModel> {
        override fun createFromParcel(parcel: Parcel): SinglePostDetailsModel {
            // Reads the int and then the byte in the same order writeToParcel writes them, with
            // any nonzero byte giving true.
            return SinglePostDetailsModel(parcel.readInt(), parcel.readByte() != 0.toByte(), null)
        }

        override fun newArray(size: Int): Array<SinglePostDetailsModel?> {
            return arrayOfNulls(size)
        }
    }
}
