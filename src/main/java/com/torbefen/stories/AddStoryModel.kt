/*
 * One uploaded image URL with its caption, as addStory sends it.
 */
package com.torbefen.stories

class AddStoryModel{
    var image_url: String? = null
    var text: String? = null
}
