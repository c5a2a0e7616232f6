/*
 * Callbacks a screen implements to receive outcomes of Facebook login, Google login and a
 * user-existence check.
 */
package com.torbefen.loginsignup.login

interface LoginView {
    fun onFacebookLoginSuccess(userData: Data)
    fun onGoogleLoginSuccess(userData: Data)
    fun onFacebookLoginFailed(statusCode: Int, errorMsg: String)
    fun onGoogleLoginFailed(statusCode: Int, errorMsg: String)
    /**
     * Unlike the other failure callbacks, this one gets only a status code and no message.
     */
    fun doesUserExistResponseFailed(statusCode: Int)
    fun doesUserExistsResponse(usersData: ExistingUserData)
}
