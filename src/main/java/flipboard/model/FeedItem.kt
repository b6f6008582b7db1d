package flipboard.model

import android.os.Handler
import android.os.Looper
import com.facebook.ads.NativeAd
import flipboard.json.JsonSerializable

/**
 * An item of a section's feed: an article, a post, a group of items or an ad.
 */
class FeedItem() : JsonSerializable() {
    /**
     * The link constructor goes through here with "section", so items made from a link always pass
     * isSection.
     */
    constructor(type: String) : this() {
        this.type = type
    }

    /** An item that stands for the section [link] names (to share it, say). */
    constructor(link: FeedSectionLink) : this("section") {
        // Copies id, title and sourceURL out of the link and keeps the link itself as section.
        id = link.remoteid
        title = link.title
        sourceURL = link.sourceURL
        section = link
    }

    /** The section a reader may leave (opt out of) when this item came to them through it. */
    var optOutSectionLink: FeedSectionLink? = null

    var id: String? = null
    var type: String? = null
    var title: String? = null
    var authorDisplayName: String? = null
    var callToActionText: String? = null
    var image: Image? = null
    var authorImage: Image? = null
    var nsfw = 0
    var customizer: Customizer? = null
    var service: String? = null
    var socialId: String? = null
    var itemActivityId: String? = null
    var sourceURL: String? = null
    var partnerID: String? = null
    var sectionIdToReportWhenFlagged: String? = null
    /** The section the server fetched the item for. */
    var sectionID: String? = null
    var subtitle: String? = null
    var excerptText: String? = null
    /**
     * A group's child items; imageCount counts those with an image.
     */
    var items: List<FeedItem>? = null
    var crossPosts: List<FeedItem>? = null
    var moreStoriesSectionLink: FeedSectionLink? = null
    /** The section a section item stands for, and the link its detail opens. */
    var section: FeedSectionLink? = null
    var detailSectionLink: FeedSectionLink? = null
    var adMetricValues: AdNativeImpressionValues? = null
    /**
     * Keeps the Java getter named getVAST rather than getVast.
     */
    @get:JvmName("getVAST")
    var vast: Vast? = null
    /**
     * Starts as an empty Item, with id "" and counts 0, until setActivity or setNewCommentary
     * replaces it.
     */
    var commentary = CommentaryResult.Item()
    /** The item's caption or status text, and the same without markup. */
    var text: String? = null
    var plainText: String? = null
    var sectionLinks: List<FeedSectionLink>? = null
    /** Seconds since 1970. */
    var dateCreated = 0L
    var hideCaptionInAttribution = false
    /** For another app (the data library): the whole text, the audio and its parts, who published it. */
    var fullText: String? = null
    var audioURL: String? = null
    var inlineItems: List<FeedItem>? = null
    var publisher: String? = null
    var canShare = false
    var canShareLink = false
    var canLike = false
    var isCanReply = false
    var isHideCaretIcon = false
    /** Opened as soon as its section shows it. */
    var preselected = false
    /** What the item is, in words, and how it is laid out; as the server sends them. */
    var description: String? = null
    var displayStyle: String? = null
    /** The author's user name on the item's service. */
    var authorUsername: String? = null
    /** An ad item's click (its value for the ad server, the third-party URLs), why it is shown, and its call to action. */
    var clickValue: String? = null
    var clickTrackingUrls: List<String>? = null
    var reason: Reason? = null
    var cta_text: String? = null
    /** A video ad's video. */
    var videoInfo: Ad.VideoInfo? = null

    // Set on the device: the ad this item belongs to, the content item that a wrapper item
    // (a native ad) refers to, and the Facebook ad the item was made from.
    @Transient
    var flintAd: Ad? = null

    /** The ad metric value sent when this item is seen (a franchise or promoted item). */
    var impressionValue: String? = null
    /**
     * Transient, so this link is lost on a JSON round trip and primaryItem then returns the item
     * itself.
     */
    @Transient
    var refersTo: FeedItem? = null
    /**
     * Transient: kept only on the device, never read from or written to JSON.
     */
    @Transient
    var referredByItems: List<FeedItem>? = null
    @Transient
    var facebookNativeAd: NativeAd? = null
    /**
     * Gson reads and writes private fields too, so liked goes into the JSON under the key "liked".
     */
    private var liked = false

    /**
     * Gson skips this transient list. Every access locks on the list itself.
     */
    @Transient
    private val observers = ArrayList<CommentaryChangedObserver>()

    /** An item from an RSS feed. */
    val isRssItem: Boolean
        get() = "rss" == service
    /** An article the server laid out from its partner's content. */
    val isFlipmagItem: Boolean
        get() = partnerID != null
    val isGroup: Boolean
        get() = "group" == type
    val isImage: Boolean
        get() = "image" == type
    val isStoryBoard: Boolean
        get() = "storyboard" == type
    val isSection: Boolean
        get() = "section" == type
    val isAlbum: Boolean
        get() = TYPE_ALBUM == type
    val isStatus: Boolean
        get() = "status" == type
    val isVideo: Boolean
        get() = "video" == type
    val isRoundUp: Boolean
        get() = "roundup" == type
    val isSectionCover: Boolean
        get() = "sectionCover" == type
    val isNativeAd: Boolean
        get() = TYPE_NATIVE_AD == type
    /** The item that carries the content: what a native ad refers to, else the item itself. */
    val primaryItem: FeedItem
        get() = refersTo ?: this
    /** The image to show for the item. */
    val availableImage: Image?
        get() = image
    val imageUrl: String?
        get() = availableImage?.url
    /** The url of the largest size of the item's image. */
    val largestUrl: String?
        get() = availableImage?.largestUrl
    val idString: String?
        get() = id

    /** Whether [user] wrote the item: its author is the user's name on the item's service. */
    fun isAuthor(user: flipboard.service.User): Boolean =
            authorUsername != null && authorUsername == user.getAccount(service ?: "flipboard")?.userInfo?.screenname

    /** An item with an image can have it saved to the device. */
    fun canSaveImage(): Boolean = largestUrl != null

    /** A video ad: an item that carries its VAST. */
    val isVideoAd: Boolean
        get() = vast != null

    /** The key of the page after the one this item came with, null on the last page. */
    @Transient
    var nextPageKey: String? = null

    val isPost: Boolean
        get() = "post" == type
    val isPromotedAction: Boolean
        get() = "promotedAction" == type
    val isActivityItem: Boolean
        get() = "activity" == type
    val isRateMe: Boolean
        get() = TYPE_RATE_ME == type

    /**
     * An exact, case-sensitive match; an item whose type is null never matches.
     */
    fun isType(type: String) = type == this.type

    fun hasImage() = availableImage != null

    /** The item's caption, shown above it in the big-caption layout. */
    var captionItem: FeedItem? = null

    /** The video that plays by itself in the item's view. */
    var autoPlayVideoUrl: String? = null

    /** The page background colour an ad asks for, as "#RRGGBB". */
    var backgroundColor: String? = null

    /** The text colour a video ad asks for, as "#RRGGBB". */
    var textColor: String? = null

    /** A video ad's still: shown when its video can't play, with the video's url. */
    var posterImage: Image? = null

    /** How the item is to be shown, from its customizer. */
    val itemRenderHints: CustomizationsRenderHints?
        get() = customizer?.customizations?.itemRenderHints

    /** The overlays shown over the item's image or video. */
    val overlayCustomizations: List<OverlayCustomizations>?
        get() = itemRenderHints?.overlays

    /** The pages the item takes in a storyboard; 0 when it is not a multi-page item. */
    val multiPageSpan: Int
        get() = itemRenderHints?.multipageSpan ?: 0

    /**
     * Any span above 0, 1 included, counts as multi-page.
     */
    val isMultiPage: Boolean
        get() = multiPageSpan > 0

    /** Usage values that the server gives with the item, logged with its events. */
    var additionalUsage: Map<String, String>? = null

    /** The group (storyboard) item this item is shown in, or null. */
    @Transient
    var parentGroup: FeedItem? = null

    /** The images of the item: its own image and those of its child items. */
    val imageCount: Int
        get() = (if (image != null) 1 else 0) + (items?.count { it.image != null } ?: 0)

    /**
     * Whether the item's image can fill an area of [areaWidth] x [areaHeight] (fractions of the
     * screen) without being cut by more than a quarter either way.
     */
    fun canShowFullBleedImage(areaWidth: Float, areaHeight: Float): Boolean {
        // Without an image the answer is false.
        val image = availableImage ?: return false
        // Unknown or zero image sizes and a zero area height give false rather than dividing by
        // zero.
        if (image.original_width <= 0 || image.original_height <= 0 || areaHeight <= 0f) return false
        val imageRatio = image.original_width.toFloat() / image.original_height
        // E.g. a 1200 x 800 image has ratio 1.5. A 1 x 0.5 area of a 1080 x 1920 screen gives 1080
        // / 960 = 1.125. 1.5 / 1.125 = 1.33 is above 1.25, so the result is false.
        val areaRatio = areaWidth * flipboard.toolbox.AndroidUtil.getScreenWidth() / (areaHeight * flipboard.toolbox.AndroidUtil.getScreenHeight())
        return imageRatio / areaRatio in 0.75f..1.25f
    }
    val isAudio: Boolean
        get() = "audio" == type

    /** The title without HTML tags. */
    val strippedTitle: String?
        get() = title?.replace(Regex("<[^>]*>"), "")

    /** The excerpt without HTML tags; worked out from the excerpt when first read unless set. */
    var strippedExcerptText: String? = null
        get() {
            // Worked out only while the field is null, so a later change to excerptText shows only
            // after the field is set back to null.
            if (field == null) field = excerptText?.replace(Regex("<[^>]*>"), "")
            return field
        }

    fun isLiked() = liked

    fun setLiked(liked: Boolean) {
        this.liked = liked
    }

    /** Until when (ms) the item's commentary counts stay current. */
    @Transient
    var activityExpires = 0L

    /** Sets the item's commentary as fetched, current until [expires] (ms). */
    fun setActivity(activity: CommentaryResult.Item, expires: Long) {
        // activityExpires is in ms; shouldFetchActivity compares it with now, and 0 always means
        // fetch.
        commentary = activity
        activityExpires = expires
    }

    /**
     * Unlike setActivity, this leaves activityExpires as it was. With notifyObservers false only
     * the commentary is replaced.
     */
    fun setNewCommentary(newCommentary: CommentaryResult.Item, notifyObservers: Boolean = true) {
        commentary = newCommentary
        if (notifyObservers) {
            // The list is copied under the lock and the copy is called outside it, so an observer
            // may add or remove itself while being notified.
            val heard = synchronized(observers) { observers.toList() }
            // The observers are views: they hear the change on the main thread.
            val notify = Runnable { heard.forEach { it.onCommentaryChanged(this) } }
            // On the main thread the observers run at once. From another thread they run later and
            // the caller does not wait.
            if (Looper.myLooper() == Looper.getMainLooper()) notify.run() else Handler(Looper.getMainLooper()).post(notify)
        }
    }

    fun addObserver(observer: CommentaryChangedObserver) {
        // Adding one observer twice makes it hear each change twice; remove drops only one of the
        // entries.
        synchronized(observers) { observers.add(observer) }
    }

    fun removeObserver(observer: CommentaryChangedObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    /** The section of the item's author (a profile or a publisher), or null. */
    var authorSectionLink: FeedSectionLink? = null

    /** The language of the item's text, as a language code, or null when not known. */
    var language: String? = null

    /** The item whose likes count on Flipboard: the item that carries the content, when it has a social id. */
    val itemForFlipboardLike: FeedItem?
        get() = primaryItem.takeIf { it.socialId != null }

    /** The domain of the item's link (its host), or null without a link. */
    val sourceDomain: String?
        get() = sourceURL?.let { android.net.Uri.parse(it).host }

    /** The topics the item is about. */
    var relatedTopics: List<FeedSectionLink> = emptyList()

    /** An item with a link can be shared. */
    fun canShareUrl(): Boolean = sourceURL != null

    /** Whether the item's service meters how many of its articles the user reads (MeteringHelper). */
    var meteringEnabled = false

    /** The service whose content the item is. */
    val contentService: String?
        get() = service

    /** The configuration of the item's content service, when the services file has it. */
    val contentConfigService: ConfigService?
        get() = flipboard.service.ServicesManager.getServicesById()[contentService]

    /** The cover image of the section a section item links to. */
    var coverImage: Image? = null

    /** A section cover's main item: the item whose image covers the section. */
    var mainItem: FeedItem? = null

    /** Whether the item's commentary counts are out of date at [now] (ms): never fetched, or expired. */
    fun shouldFetchActivity(now: Long): Boolean = now >= activityExpires

    companion object {
        const val TYPE_ALBUM = "album"
        const val TYPE_RATE_ME = "rateMe"
        const val TYPE_NATIVE_AD = "nativeAd"
    }

    /** Why the item is shown, in words ("Promoted by ..."). */
    class Reason : JsonSerializable() {
        var text: String? = null
    }

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }
}
