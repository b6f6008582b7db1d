package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A service the app can connect an account to, as configured by the server.
 */
class ConfigService : JsonSerializable() {
    /**
     * Empty when the JSON has no id. Gson skips the transient fromServer, so it is false after
     * parsing until set.
     */
    var id = ""
    // The domains whose content this service gives.
    var contentDomainURLs: List<String>? = null
    // Set on the services that services.json gave.
    @Transient
    var fromServer = false
    /** Whether the service's comments are listed newest first. */
    var newestCommentsFirst = false
    /** Whether the service's content is behind its paywall (read with a subscription). */
    var paywall = false
    /** Whether flips can be posted to the service too. */
    var canCompose = false
    /** The service's colour ("RRGGBB"). */
    @JvmField
    var tocServiceTileColor: String? = null
    /** The service's name as shown to the user. */
    var name: String? = null

    // Metering of a paywall service's articles: at most meteringMaxArticleCountPerSession read in
    // meteringUnitsPerSession of meteringTimeUnit ("day", "week", else months); an article read
    // again within meteringReadArticleExpirationTime seconds is not counted again; the footer shows
    // from minimumReadArticlesBeforeMeteringShown on.
    @JvmField
    var meteringTimeUnit: String? = null
    /**
     * E.g. 1 with "week" meters per week, and 2 with "day" per two days.
     */
    @JvmField
    var meteringUnitsPerSession = 1
    @JvmField
    var meteringMaxArticleCountPerSession = 0
    /**
     * In seconds: 86400 lets a re-read within a day go uncounted.
     */
    @JvmField
    var meteringReadArticleExpirationTime = 0
    @JvmField
    var minimumReadArticlesBeforeMeteringShown = 0

    /**
     * E.g. name null and id "rss" give "rss"; an empty id with no name gives "".
     */
    fun displayName(): String = name ?: id
}
