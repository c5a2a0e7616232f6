package com.torbefen.userprofile.model

/**
 * Request body naming the account to delete by its username.
 */
data class DeleteUser(val username: String)
