package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A user that a caption mentions ("@name"), on a service.
 */
class MentionLink(@JvmField val username: String, @JvmField val service: String?) : JsonSerializable() {
    /** The user name, as the server takes a mention. */
    override fun toString() = username
}
