package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A reply of the ad server.
 */
class FlintObject : JsonSerializable() {
    /**
     * Null until set, so a reply without ads can leave it null.
     */
    @JvmField
    var ads: List<Ad>? = null
}
