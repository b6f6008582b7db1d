package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A service the app can connect an account to, as configured by the server.
 */
class ConfigService : JsonSerializable() {
    var id = ""
    // The domains whose content this service gives.
    var contentDomainURLs: List<String>? = null
    // Set on the services that services.json gave.
    @Transient
    var fromServer = false
    /** Whether the service's comments are listed newest first. */
    var newestCommentsFirst = false
    /** Whether flips can be posted to the service too. */
    var canCompose = false
    /** The service's colour ("RRGGBB"). */
    @JvmField
    var tocServiceTileColor: String? = null
    /** Whether the service's content is behind its paywall (read with a subscription). */
    var paywall = false
}
