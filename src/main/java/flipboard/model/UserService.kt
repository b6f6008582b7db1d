package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The user's profile on one service: the name shown there and the profile picture.
 */
class UserService : JsonSerializable() {
    @JvmField
    var screenname: String? = null
    var profileImage: String? = null
    /** The user's id on the service, and the service's name. */
    var remoteid: String? = null
    var name: String? = null
    /** The section of the user's Flipboard profile. */
    var profileSection = TocSection()
    /** The account's pages on the service's web site, offered in a section's toolbar menu. */
    var webLinks: List<WebLink>? = null
    /** The subscription the account has on a paywall service, or null. */
    var subscriptionLevel: String? = null

    /**
     * Title and url start empty, not null, so a menu entry can be built without null checks.
     */
    class WebLink : JsonSerializable() {
        var title: String = ""
        var url: String = ""
    }
}
