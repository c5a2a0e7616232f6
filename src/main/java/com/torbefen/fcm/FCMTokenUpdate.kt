package com.torbefen.fcm

/**
 * TokenUpdatePresenter calls these on the main thread once the server answers.
 */
interface FCMTokenUpdate {
    fun onTokenUpdated()
    fun onTokenUpdateFailed(statusCode: Int)
}
