/*
 * Receives Firebase Cloud Messaging callbacks and only logs them: each refreshed registration
 * token and each incoming message's data map.
 */
package com.torbefen.fcm

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FirebaseNotificationHandleService : FirebaseMessagingService() {
    /**
     * The tag is the base service's class name, not this subclass's.
     */
    private val TAG = FirebaseMessagingService::class.java.name

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, token)

    }

    override fun onMessageReceived(newRemoteMessage: RemoteMessage) {
        super.onMessageReceived(newRemoteMessage)
        Log.d(TAG, newRemoteMessage.data.toString())

    }
}
