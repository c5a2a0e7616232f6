/*
 * Holds one user's profile record and passes it between Android components through a Parcel.
 * writeToParcel flattens the properties in the order they are declared, and the parcel
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same order. A
 * parcel carries no field names, so the two sequences must change together. Booleans travel as
 * single bytes, string lists as length-prefixed lists, and whatsapp_contact as a tagged value so
 * that it can be null. Non-null string properties that come back null are replaced with empty
 * strings by the reader.
 */
package com.torbefen.home.student

import android.os.Parcel
import android.os.Parcelable

/**
 * Several properties are var, so a holder can change bookmarked, the subscription fields or the
 * contact links after unparceling; the rest are fixed once built. The data class equals and
 * hashCode cover every property, including the three ArrayList ones, which are compared by
 * content.
 */
data class UserDetails (
    val age: Int,
    val country: String,
    val created: Long,
    val about: String,
    val country_code: String,
    val is_bank_added: Boolean,
    var bookmarked: Boolean,
    val origin: String,
    val home_address: String,
    val employment: String,
    val is_verified: Boolean,
    val city: String,
    val last_name: String,
    val login_type: String,
    val languages: ArrayList<String>,
    val user_id: String,
    val notification: Boolean,
    val deviceType: String,
    val service_at_city: String,
    val education: String,
    val updated: Long,
    val package_id: ArrayList<String>,
    val first_name: String,
    val current_city: String,
    val roles: ArrayList<String>,
    val service_at_province: String,
    val email: String,
    val is_contact_verified: Boolean,
    val interests: ArrayList<String>,
    val is_active: Boolean,
    val university: String,
    val image: String,
    val contact: String,
    var whatsapp_contact: Long?,
    var whatsapp_link: String?,
    val mother_tongue: String,
    val date_of_birth: String,
    val service_at_country: String,
    val sex: String,
    val is_package_selected: Boolean,
    val username: String,
    val service_year: ArrayList<String>,
    val home_town: String,
    var role_type: String,
    var subscription_period: Int,
    var subscription_active: Boolean,
    var average_rating: Float,
    var can_user_send_message: Boolean?,
    var hourly_charges: String?,
    var video_consultation_link: String?,
    var can_user_make_video_call: Boolean?,
    var location_city: String?,
    var location_state: String?,
    var location_country: String?
) :  Parcelable
{
    /**
     * Reads fields in exactly the order writeToParcel writes them, which is the order they are
     * declared in.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        ArrayList<String>().apply { parcel.readStringList(this) },
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        ArrayList<String>().apply { parcel.readStringList(this) },
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        ArrayList<String>().apply { parcel.readStringList(this) },
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        ArrayList<String>().apply { parcel.readStringList(this) },
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte(),
        parcel.readString() ?: "",
        ArrayList<String>().apply { parcel.readStringList(this) },
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readFloat(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    // Adding, removing or reordering a property means making the same change at the same position
    // in the parcel constructor, or every later field is read from the wrong offset.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(age)
            writeString(country)
            writeLong(created)
            writeString(about)
            writeString(country_code)
            // Booleans go out as 1 or 0, and the reader treats any nonzero byte as true.
            writeByte(if (is_bank_added) 1 else 0)
            writeByte(if (bookmarked) 1 else 0)
            writeString(origin)
            writeString(home_address)
            writeString(employment)
            writeByte(if (is_verified) 1 else 0)
            writeString(city)
            writeString(last_name)
            writeString(login_type)
            // The list is written with its length first, and the reader fills a fresh ArrayList
            // from it, so the rebuilt object never shares a list with the one that was written.
            writeStringList(languages)
            writeString(user_id)
            writeByte(if (notification) 1 else 0)
            writeString(deviceType)
            writeString(service_at_city)
            writeString(education)
            writeLong(updated)
            writeStringList(package_id)
            writeString(first_name)
            writeString(current_city)
            writeStringList(roles)
            writeString(service_at_province)
            writeString(email)
            writeByte(if (is_contact_verified) 1 else 0)
            writeStringList(interests)
            writeByte(if (is_active) 1 else 0)
            writeString(university)
            writeString(image)
            writeString(contact)
            // writeValue marks a null, so the fields after it keep their places.
            writeValue(whatsapp_contact)
            // writeString accepts null, and the reader keeps that null because whatsapp_link is
            // nullable; for the non-null string fields a null read becomes "" instead.
            writeString(whatsapp_link)
            writeString(mother_tongue)
            writeString(date_of_birth)
            writeString(service_at_country)
            writeString(sex)
            writeByte(if (is_package_selected) 1 else 0)
            writeString(username)
            writeStringList(service_year)
            writeString(home_town)
            writeString(role_type)
            writeInt(subscription_period)
            writeByte(if (subscription_active) 1 else 0)
            writeFloat(average_rating)
            // The nullable flags are squeezed into one byte, so null and false both go out as 0
            // and come back as false, never as null. For example, can_user_send_message = null is
            // read back as false.
            writeByte(if (can_user_send_message == true) 1 else 0)
            writeString(hourly_charges)
            writeString(video_consultation_link)
            writeByte(if (can_user_make_video_call == true) 1 else 0)
            writeString(location_city)
            writeString(location_state)
            writeString(location_country)
        }

    }

    // Zero means the parcel carries no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Android finds this object by the name CREATOR when it rebuilds instances, for example a
    // UserDetails passed in an Intent extra or a Bundle.
    companion object CREATOR : Parcelable.Creator<UserDetails> {
        override fun createFromParcel(parcel: Parcel): UserDetails {
            return UserDetails(parcel)
        }

        /**
         * Used when an array of these is unparceled; the slots start null and are filled
         * afterwards.
         */
        override fun newArray(size: Int): Array<UserDetails?> {
            return arrayOfNulls(size)
        }
    }
}
