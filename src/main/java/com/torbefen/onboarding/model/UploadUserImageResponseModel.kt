/*
 * Holds a server reply to an image upload: code, message and status flag.
 */
package com.torbefen.onboarding.model

data class UploadUserImageResponseModel(
    val code:Int,
    var message:String,
    val status:Boolean
)
