package flipboard.util

// NativeAdHelper's settings and the time of its last Facebook request, which it reads by name.

/** The DFP asset that holds a custom-template ad's default static image. */
internal const val dfpAssetId = "image"

/** The shortest time (ms) between two Facebook native ad requests. */
internal const val minFacebookRequestInterval = 30_000L

/** When the last Facebook native ad was requested (elapsedRealtime ms); at first, long enough ago. */
internal var lastFacebookRequestTime = -minFacebookRequestInterval
