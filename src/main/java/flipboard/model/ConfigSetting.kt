package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.json.JsonSerializable

/**
 * The app's settings from the server's config.json. Each key missing from the file keeps the
 * default given here.
 */
class ConfigSetting : JsonSerializable() {
    /** The image of a magazine or source that has none of its own. */
    var DefaultMagazineImageURLString: String? = null

    var NetworkConnectionTimeoutSeconds = 30
    var NetworkReadTimeoutSeconds = 30
    var NetworkWriteTimeoutSeconds = 30
    // Seconds another app (the data library) waits for a section update before it is told TIMEOUT.
    @JvmField
    var FeedFetchLibraryTimeoutInterval = 30
    // Requests are held back while the network is paused.
    var EnforceNetworkPaused = true
    var DisableNetworkUsageLogging = false

    // Null means the system font may be used for every language.
    var SystemFontLanguages: List<String>? = null

    var UsageV2Host = "https://usage.example/v2"
    // A fraction such as "0.25"; absent means no performance events are sampled.
    var PerformanceUsageSample: String? = null

    /**
     * Starts lowercase, as its key must in config.json.
     */
    @JvmField
    var maxNumberWidgetItems = 10

    // Days over which app launches are counted.
    var ActiveUserMinimumAppUsesPeriod = 7
    /**
     * Thresholds default to 0 or false.
     */
    var ActiveUserMinimumAppUsesLastPeriod = 0
    var ActiveUserMinimumMagazineCount = 0
    var ActiveUserHasAccount = false
    var HappyUserMinimumDaysSinceLastCrash = 0
    var HappyUserMinimumFlipsSinceLastCrash = 0
    var HappyUserMinimumDetailViewsSinceLastCrash = 0
    var HappyUserHasOwnLocale = false
    var HappyUserMinimumConnectedServices = 0

    // The pages that the About screen links to; a missing one leaves its link without effect.
    @JvmField
    var TermsOfUseURLString: String? = null
    @JvmField
    var PrivacyPolicyURLString: String? = null
    var LicensesURLString: String? = null

    // Seconds in the background before the network is paused, on mobile data and on wifi.
    var PauseNetworkAfterBackgroundedDelay = 10L
    /**
     * In seconds: 60 is one minute on wifi against 10 seconds on mobile data.
     */
    var PauseNetworkAfterBackgroundedDelayWifi = 60L
    // Seconds between fetches of the user's magazines when the app comes back.
    var MagazineFetchInterval = 600L

    // The Facebook permissions a sign-in asks for, comma-separated.
    @JvmField
    var FacebookSingleSignOnReadPermissions = "public_profile,email"

    // Web views: ad blocking by the host list at AdBlockListUrl, serving cached pages and images,
    // and the packages whose apps never take a link from a web view.
    var BlockAdsInWebViews = false
    var AdBlockListUrl: String? = null
    @JvmField
    var AllowUsingPreloadedArticleContent = false
    @JvmField
    var AllowSharingImageData = false
    @JvmField
    var WebViewAppIntentBlacklist: List<String>? = null
    // First launch: sections for some devices only, and the reminder notification (delays in seconds;
    // a repeat delay of 0 fires once).
    @JvmField
    var ConditionalFirstLaunchSections: List<ConditionalSection>? = null
    @JvmField
    var FirstRunNotificationMaxTimes = 0
    /**
     * E.g. an initial delay of 3600 and a repeat of 86400 fire an hour after launch, then daily,
     * up to FirstRunNotificationMaxTimes.
     */
    @JvmField
    var FirstRunNotificationInitialDelay = 0
    @JvmField
    var FirstRunNotificationRepeatDelay = 0

    // The home carousel: how many favorites the user's home holds, how many items a section's
    // cover shows, and how long a carousel's saved page is restored.
    var MaxFavoritesCount = 20
    /**
     * The JSON key comes from the annotation, so the field can be renamed freely but the
     * annotation's value must match config.json.
     */
    @SerializedName("NumberOfItemsOnHomeCarouselCover")
    var NumberOfItemsOnHomeCarouselCoverDefault = 1
    /**
     * 300 seconds is five minutes.
     */
    var MaxStateRestoreAgeSeconds = 300
}
