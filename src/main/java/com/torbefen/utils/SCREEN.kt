/*
 * Lists five screens; the passed label isn't stored, so name yields the constant identifier.
 */
package com.torbefen.utils

enum class SCREEN(name: String) {

    HOME("Home"),
    CHAT("Chat"),
    BOOKMARK("Bookmark"),
    QUESTION("QUESTION"),
    SETTINGS("Settings")

}
