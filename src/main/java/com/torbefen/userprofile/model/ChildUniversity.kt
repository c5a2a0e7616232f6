/*
 * A university entry whose checkStatus flag marks it as selected.
 */
package com.torbefen.userprofile.model

data class ChildUniversity(
    val id: String,
    val name: String,
    var checkStatus: Boolean = false
)
