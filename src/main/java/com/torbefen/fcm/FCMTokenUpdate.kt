package com.torbefen.fcm

/**
 * TokenUpdatePresenter calls one of these on the main thread once the request ends, also when it fails.
 */
interface FCMTokenUpdate {
    fun onTokenUpdated()
    fun onTokenUpdateFailed(statusCode: Int)
}
