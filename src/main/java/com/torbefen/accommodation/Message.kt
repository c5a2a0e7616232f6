/*
 * Holds one server listing, with field names matching its JSON keys. It is made Parcelable by
 * hand: writeToParcel writes all twenty fields in declaration order, the Parcel constructor reads
 * them back in the same order, and the CREATOR companion is what Android uses to rebuild an
 * instance. isBookmarked is the only var, so it can be changed in place on a shared instance.
 */
package com.torbefen.accommodation

import android.os.Parcel
import android.os.Parcelable

/**
 * One accommodation listing with its owner's name, image and id. It is parcelled to
 * AddAccommodationActivity for editing.
 */
data class Message(
    val acco_id: String?,
    val title: String?,
    val creation_time: Long?,
    val property_type: String?,
    val rental_type: String?,
    val rent: Double?,
    val currency: String?,
    val address: String?,
    val zip: String?,
    var isBookmarked: Boolean?,
    val nearby_colleges: ArrayList<String>?,
    val contract_type: String?,
    val move_in: String?,
    val utilities: ArrayList<String>?,
    val description: String?,
    val images: ArrayList<String>?,
    val first_name: String?,
    val last_name: String?,
    val image: String?,
    val user_id: String?
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Long::class.java.classLoader) as Long?,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Double::class.java.classLoader) as Double?,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The write order must match the Parcel constructor exactly. A field added or moved in only
     * one of them shifts every later value into the wrong field.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(acco_id)
            writeString(title)
            // writeValue stores a type tag with the value, so a null Long, Double or Boolean comes
            // back as null, which writeLong or writeDouble could not express.
            writeValue(creation_time)
            writeString(property_type)
            writeString(rental_type)
            writeValue(rent)
            writeString(currency)
            writeString(address)
            writeString(zip)
            writeValue(isBookmarked)
            // writeStringList pairs with createStringArrayList on the read side, and a null list
            // comes back as null.
            writeStringList(nearby_colleges)
            writeString(contract_type)
            writeString(move_in)
            writeStringList(utilities)
            writeString(description)
            writeStringList(images)
            writeString(first_name)
            writeString(last_name)
            writeString(image)
            writeString(user_id)
        }
    }

    /**
     * 0: the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR; naming the companion object CREATOR provides
     * it to Java code.
     */
    companion object CREATOR : Parcelable.Creator<Message> {
        override fun createFromParcel(parcel: Parcel): Message {
            return Message(parcel)
        }

        override fun newArray(size: Int): Array<Message?> {
            return arrayOfNulls(size)
        }
    }
}
