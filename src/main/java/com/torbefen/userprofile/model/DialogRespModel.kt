/*
 * Response wrapper with a code, a status flag and a DataList payload.
 */
package com.torbefen.userprofile.model

data class DialogRespModel(val code: Int, val data: DataList, val status: Boolean)
