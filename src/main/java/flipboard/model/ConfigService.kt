package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A service the app can connect an account to, as configured by the server.
 */
class ConfigService : JsonSerializable() {
    var id = ""
    /** Whether the service's comments are listed newest first. */
    var newestCommentsFirst = false
}
