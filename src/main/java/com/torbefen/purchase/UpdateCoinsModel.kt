/*
 * Holds optional coin changes and follow flags, each null until set.
 */
package com.torbefen.purchase

class UpdateCoinsModel {
    var remove: Int? = null
    var add: Int? = null
    var fb_follow: Boolean? = null
    var youtube_follow: Boolean? = null
    var linkedin_follow: Boolean? = null
    var insta_follow: Boolean? = null
}
