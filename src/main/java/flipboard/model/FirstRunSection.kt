package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A section that the first launch puts into a new user's table of contents, as the first-launch
 * config lists it.
 */
class FirstRunSection : JsonSerializable() {
    @JvmField
    var remoteid = ""
    @JvmField
    var title: String? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var service: String? = null
    @JvmField
    var imageURL: String? = null
}
