package com.torbefen.home.student

/**
 * Service banner response: the websites offered for one service type and country.
 */
data class ImportantLinksModel(
    val status: Boolean,
    val message: Message
) {
    data class Message(val websites: ArrayList<Websites>) {
        data class Websites(
            val company_name: String?,
            val website: String?
        )
    }
}
