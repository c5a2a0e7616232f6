/*
 * Request body carrying the FCM token and device type to the backend.
 */
package com.torbefen.fcm

data class FcmDataModel(
    val fcm_token: String,
    val deviceType: String
)
