/*
 * Mutable pair of a nullable story id and reason, both initially null.
 */
package com.torbefen.stories

class ReportStoryModel {
    var story_id: String? = null
    var reason: String? = null
}
