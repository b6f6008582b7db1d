package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A page of users, each as a link to the user's profile; [pageKey] asks for the next page and is
 * null on the last one.
 */
class UserListResult : JsonSerializable() {
    var success = false
    /**
     * Null until set, so a reply without users can leave it null rather than empty.
     */
    var items: List<FeedSectionLink>? = null
    var pageKey: String? = null
}
