package flipboard.model

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.ads.formats.NativeCustomTemplateAd
import flipboard.json.JsonSerializable

/**
 * An ad from the ad server. A native ad is shown as its [item]; other ads show one of their
 * [assets].
 */
class Ad : JsonSerializable() {
    @JvmField
    var ad_id: String? = null
    /**
     * Compared with "native" and "no-ad"; any other value is neither.
     */
    @JvmField
    var ad_type: String? = null
    @JvmField
    var item: FeedItem? = null
    @JvmField
    var assets: List<Asset> = emptyList()
    /** Ads shown beside this ad's item. */
    @JvmField
    var companion_ads: List<CompanionAds>? = null
    /** The ad opens its link in the app that handles it rather than in the feed. */
    @JvmField
    var deeplink_ads = false
    /** The ad's metric values by event, carried to a section opened from the ad. */
    @JvmField
    var metricValues: Map<String, String>? = null
    @JvmField
    var impression_tracking_urls: List<String>? = null
    @JvmField
    var min_pages_before_shown = 0
    @JvmField
    var min_items_before_shown = 0
    // Seconds the ad stays valid after it was received; 0 means it does not expire.
    @JvmField
    var ttl = 0L
    var impressionValue: String? = null
    var click_value: String? = null
    var click_tracking_urls: List<String>? = null
    // Ads from another network: a DFP custom-template ad (unit and template ids) or a Facebook
    // native ad (placement id).
    var dfp_unit_id: String? = null
    var dfp_template_id: String? = null
    var placement_id: String? = null

    // Set on the device: the loaded third-party ad, the page the ad was placed on, and when it
    // was received (ms).
    @Transient
    @JvmField
    var dfpAd: NativeCustomTemplateAd? = null
    /**
     * page and time are not transient, so they go into and come back from the JSON. With time left
     * at 0, an ad with a ttl counts as expired for any current clock.
     */
    var page = 0
    var time = 0L

    val isNative: Boolean
        get() = "native" == ad_type

    /** The server's answer that there is no ad to show. */
    val isNoAd: Boolean
        get() = "no-ad" == ad_type

    /**
     * ttl is in seconds and time in ms: time 1,000,000 and ttl 60 expire once now passes
     * 1,060,000.
     */
    fun isExpired(now: Long) = ttl > 0 && now > time + ttl * 1000

    /**
     * The asset whose shape is closest to a page of [width] x [height]; with [fitInside], only
     * assets no bigger than the page are considered.
     */
    fun getBestAssetToDisplay(width: Int, height: Int, fitInside: Boolean): Asset? {
        // E.g. a 1080 x 1920 page gives 0.5625; a 600 x 1000 asset (0.6, off by 0.0375) beats a
        // 1000 x 1000 one (1.0, off by 0.4375).
        val pageRatio = width.toFloat() / height
        // With fitInside and no asset small enough, the result is null. On equal ratios the
        // earlier asset in the list wins.
        return assets.filter { !fitInside || (it.width <= width && it.height <= height) }
                .minByOrNull { Math.abs(it.width.toFloat() / it.height - pageRatio) }
    }

    class Asset : JsonSerializable() {
        @JvmField
        var url: String? = null
        @JvmField
        var width = 0
        @JvmField
        var height = 0
        var dfp_asset_id: String? = null
        var hot_spots: List<HotSpot> = emptyList()
        // Letterboxing is allowed when the asset does not fit the page's shape.
        var allowLetterbox = false
        // Set on the device: the asset's image as the ad network delivered it.
        @Transient
        var drawable: Drawable? = null
    }

    /** A tappable area of an asset and where a tap on it goes. */
    class HotSpot : JsonSerializable() {
        var width = 0
        var height = 0
        var click_url: String? = null
        var click_value: String? = null
    }

    /** A video ad's video: the metrics it reports, and whether it is shot upright. */
    class VideoInfo : JsonSerializable() {
        @JvmField
        var metric_values: MetricValues? = null
        @JvmField
        var vertical = false
        /** The video's page, opened in the video screen. */
        @JvmField
        var url: String? = null
    }

    /**
     * The ad metrics a video reports: one per quartile reached (start, first quartile, midpoint,
     * third quartile, complete), the time watched and the loops played. Carried to the
     * full-screen player in its intent.
     */
    class MetricValues() : JsonSerializable(), Parcelable {
        @JvmField
        var start: String? = null
        @JvmField
        var first_quartile: String? = null
        @JvmField
        var midpoint: String? = null
        @JvmField
        var third_quartile: String? = null
        @JvmField
        var complete: String? = null
        @JvmField
        var playback_duration: String? = null
        @JvmField
        var loops: String? = null

        /** The metric of quartile [position], 0 (start) to 4 (complete). */
        fun getImpressionForPosition(position: Int): String? = when (position) {
            0 -> start
            1 -> first_quartile
            2 -> midpoint
            3 -> third_quartile
            4 -> complete
            else -> null
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; change both together.
         */
        constructor(parcel: Parcel) : this() {
            start = parcel.readString()
            first_quartile = parcel.readString()
            midpoint = parcel.readString()
            third_quartile = parcel.readString()
            complete = parcel.readString()
            playback_duration = parcel.readString()
            loops = parcel.readString()
        }

        /**
         * The order here must match the parcel constructor.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(start)
            parcel.writeString(first_quartile)
            parcel.writeString(midpoint)
            parcel.writeString(third_quartile)
            parcel.writeString(complete)
            parcel.writeString(playback_duration)
            parcel.writeString(loops)
        }

        /**
         * No file descriptors are written.
         */
        override fun describeContents() = 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<MetricValues> {
                override fun createFromParcel(parcel: Parcel) = MetricValues(parcel)
                override fun newArray(size: Int) = arrayOfNulls<MetricValues>(size)
            }
        }
    }
}
