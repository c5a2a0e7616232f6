/*
 * Carries an exam-links response, made of a result code, a status flag and a string-keyed map,
 * across Android components as a Parcel. Each writer and its CREATOR must handle fields in the
 * same order, so any field change needs both sides updated.
 */
package com.torbefen.home.student

import android.os.Parcel
import android.os.Parcelable

data class ExamLinksModel(
    val code: Int,
    val status: Boolean,
    val message: HashMap<String,Any>
):Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        // Stored as one byte, 1 or 0; any nonzero byte reads back as true.
        parcel.writeByte(if (status) 1 else 0)
        parcel.writeMap(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExamLinksModel> {
        override fun createFromParcel(parcel: Parcel): ExamLinksModel {
            // The map read back is untyped, and this cast is unchecked, so key and value types are
            // not verified here.
            @Suppress("UNCHECKED_CAST")
            return ExamLinksModel(parcel.readInt(), parcel.readByte() != 0.toByte(), parcel.readHashMap(ExamLinksModel::class.java.classLoader) as HashMap<String, Any>)
        }

        override fun newArray(size: Int): Array<ExamLinksModel?> {
            return arrayOfNulls(size)
        }
    }

    data class ExamLinkDetails(
        val Idea:String?,
        val Link:String?,
        val Permission:String?,
    ):Parcelable{

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // Read back in this same Idea, Link, Permission order; null strings round-trip as
            // null.
            parcel.writeString(Idea)
            parcel.writeString(Link)
            parcel.writeString(Permission)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ExamLinkDetails> {
            override fun createFromParcel(parcel: Parcel): ExamLinkDetails {
                return ExamLinkDetails(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<ExamLinkDetails?> {
                return arrayOfNulls(size)
            }
        }
    }
}
