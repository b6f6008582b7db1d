package flipboard.model

import flipboard.json.JsonSerializable

/**
 * services.json: the services the app can connect accounts to, and the read-later services.
 */
class ConfigServices : JsonSerializable() {
    var services: List<ConfigService> = emptyList()
    /**
     * Null when the file has no readLaterServices key, while services then stays empty.
     */
    var readLaterServices: List<ConfigService>? = null
}
