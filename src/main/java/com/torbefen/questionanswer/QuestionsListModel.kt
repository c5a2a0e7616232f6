/*
 * Wraps a response code, a status flag and a list of question details, and makes the whole
 * response passable through an Android Parcel.
 */
package com.torbefen.questionanswer

import android.os.Parcel
import android.os.Parcelable

data class QuestionsListModel(val code: Int, val status: Boolean, val message: ArrayList<QuestionDetails>) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // The flag travels as one byte, 1 or 0, and createFromParcel treats any nonzero byte as
        // true.
        parcel.writeByte(if (status) 1 else 0)
        parcel.writeList(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QuestionsListModel> {
        override fun createFromParcel(parcel: Parcel): QuestionsListModel {
            val code = parcel.readInt()
            val status = parcel.readByte() != 0.toByte()
            val message = ArrayList<QuestionDetails>()
            // Reads back in the written order, and the class loader lets the QuestionDetails
            // entries be rebuilt.
            parcel.readList(message, QuestionDetails::class.java.classLoader)
            return QuestionsListModel(code, status, message)
        }

        override fun newArray(size: Int): Array<QuestionsListModel?> {
            return arrayOfNulls(size)
        }
    }
}
