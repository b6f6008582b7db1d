package flipboard.model

import flipboard.json.JsonSerializable

/**
 * The user's profile on one service: the name shown there and the profile picture.
 */
class UserService : JsonSerializable() {
    var screenname: String? = null
    var profileImage: String? = null
}
