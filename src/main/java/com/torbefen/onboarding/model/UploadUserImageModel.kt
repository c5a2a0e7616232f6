/*
 * Carries a single image string in a data class with an empty body.
 */
package com.torbefen.onboarding.model

data class UploadUserImageModel(val image:String) {
}
