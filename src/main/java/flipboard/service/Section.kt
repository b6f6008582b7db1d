package flipboard.service

import android.os.Bundle
import android.os.SystemClock
import com.google.gson.annotations.SerializedName
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.FirstRunSection
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.flapresponse.FeedResponse
import flipboard.model.sectionTitleBus
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import flipboard.toolbox.Observable

/**
 * A feed the user can open, described by its [tocSection]. Its observers hear of its updates.
 */
class Section(remoteid: String, type: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : Observable<Section, Section.Message, Any?>() {
    @JvmField
    val tocSection = TocSection().also {
        it.remoteid = remoteid
        it.title = title
        it.service = service
        it.imageURL = imageUrl
    }
    /** The section's kind; one known only by its id (the user's list) learns it from its first fetch. */
    var type: String = type ?: DEFAULT_TYPE
        private set
    val imageUrl = imageUrl
    val isPrivate = isPrivate

    /**
     * For example, the id "flipboard/user%2F1001" gives the userid "1001". An id without "%2F" is
     * taken whole.
     */
    init {
        // A profile's id names its person ("flipboard/user%2F1001").
        if (this.type == "profile" && tocSection.userid == null) tocSection.userid = remoteid.substringAfterLast("%2F")
    }

    /** The section of a board from the server's list of boards. */
    constructor(board: TocSection) : this(board.remoteid, board.feedType, board.title, board.service, board.imageURL, board._private) {
        // These are the board fields that the primary constructor has no parameters for.
        tocSection.boardId = board.boardId
        tocSection.version = board.version
        tocSection.rootTopic = board.rootTopic
    }

    /** A section of the first-launch config. */
    constructor(firstRun: FirstRunSection, title: String?) : this(firstRun.remoteid, firstRun.feedType, title, firstRun.service, firstRun.imageURL, false)

    /** Set when the section's items should be fetched again; a fetch clears it. */
    @JvmField
    var needsRefresh = false

    val sectionId: String
        get() = tocSection.remoteid

    @JvmField
    var title: String? = title

    @JvmField
    var subtitle: String? = null

    /** The id of the ad this section was opened from. */
    @JvmField
    var adId: String? = null

    /** The metric values of the ad this section was opened from. */
    var adImpressionValues: Map<String, String>? = null

    /**
     * Filled in by each fetch from the server's description of the section. Until then its fields
     * are null or false.
     */
    val meta2 = Meta()

    /**
     * tocSection.title, which a fetch updates, comes first. The [title] field is used only when it
     * is null.
     */
    val displayTitle: String?
        get() = tocSection.title ?: title

    val isTopic: Boolean
        get() = type == "topic"

    val isFlipboardProfile: Boolean
        get() = type == "profile"

    val isCoverStories: Boolean
        get() = sectionId == COVER_STORIES_ID

    val isMagazine: Boolean
        get() = type == "magazine"

    /**
     * The board id is set by the board constructor or learned from a fetch.
     */
    val isBoard: Boolean
        get() = tocSection.boardId != null

    val boardId: String?
        get() = tocSection.boardId

    /** The item that stands for the section in lists of sections (its image). */
    var tocItem: FeedItem? = null

    /** The name of the section's author (a magazine's or profile's owner); other sections are their own author. */
    var authorName: String? = null
        get() = field ?: meta2.profileSectionLink?.title ?: displayTitle

    /** A board whose root topic is the section itself (the board made for a topic). */
    val isRootBoard: Boolean
        get() = isBoard && tocSection.rootTopic?.remoteid == sectionId

    /** The service whose content the section shows. */
    val contentServiceName: String?
        get() = tocSection.service

    /**
     * False until a fetch has set the visibility.
     */
    val isPublicMagazine: Boolean
        get() = isMagazine && meta2.magazineVisibility == MagazineVisibility.publicMagazine

    /** The first page of a profile section is its profile cover. */
    fun shouldShowProfileCover() = isFlipboardProfile

    /** The item density the user chose for this section, or null for the default. */
    var prominenceOverrideType: String? = null

    /** The items fetched so far, in feed order. */
    @JvmField
    val items: MutableList<FeedItem> = CopyOnWriteArrayList()

    /** Fetch progress and each new item, as they happen. */
    @JvmField
    val itemEventBus = ItemEventBus()

    /**
     * When the items were last fetched, in [SystemClock.elapsedRealtime] time; before the first
     * fetch, a time long before any clock reading, so that a section never fetched is stale.
     */
    var timestamp = Long.MIN_VALUE / 2

    /** Set while a fetch runs. */
    val updating = AtomicBoolean(false)

    /** Set once the server has said there are no more items after the last page. */
    var isExhausted = false

    /** Where the next page of items starts; the server gives it with each page. */
    var pageKey: String? = null

    fun hasItems() = items.isNotEmpty()

    /**
     * A null [id] finds the first item that has no id.
     */
    fun findItemById(id: String?): FeedItem? = items.firstOrNull { it.id == id }

    fun matches(other: Section) = sectionId == other.sectionId

    /** Whether the section is the one with [remoteId]. */
    fun matchesRemoteId(remoteId: String?) = sectionId == remoteId

    /** Items placed in the feed on the device (ads), kept with the fetched items. */
    fun addPendingItems(pending: List<FeedItem>) {
        // Added at the end of the list. The next first-page fetch clears them along with the
        // fetched items.
        items.addAll(pending)
    }

    /** Fetches the first page again, replacing the items. */
    fun fetchNew(userInitiated: Boolean = false) = fetch(false, userInitiated)

    /** Fetches the page after the last one, adding to the items. */
    fun fetchMore(userInitiated: Boolean) = fetch(true, userInitiated)

    /** Another app's fetch (the data library): the first page, its [extra] strings sent along; at most [limit] items when above 0. */
    fun fetchNew(userInitiated: Boolean, extra: Bundle, limit: Int) =
            fetch(false, userInitiated, null, if (limit > 0) toParams(extra) + ("limit" to limit.toString()) else toParams(extra))

    /** Another app's fetch of the page at [fromKey], a key it was given with an earlier page, its [extra] strings sent along. */
    fun fetchMore(userInitiated: Boolean, fromKey: String, extra: Bundle) = fetch(true, userInitiated, fromKey, toParams(extra))

    /**
     * Only String values are sent. Extras of other types are dropped.
     */
    private fun toParams(extra: Bundle) = extra.keySet().mapNotNull { key -> extra.getString(key)?.let { key to it } }.toMap()

    private fun fetch(more: Boolean, userInitiated: Boolean, fromKey: String? = pageKey, params: Map<String, String> = emptyMap()) {
        // && binds tighter than ||. The fetch returns when asked for more of an exhausted feed
        // from its own key, or when a fetch is already running. A library fetch from another key
        // still runs on an exhausted feed. Short-circuiting leaves [updating] untouched when the
        // first test returns.
        if (more && isExhausted && fromKey == pageKey || !updating.compareAndSet(false, true)) return
        // FETCH_TRIGGERED is posted only for the user's own fetches.
        if (userInitiated) itemEventBus.post(SectionItemEvent(SectionItemMessage.FETCH_TRIGGERED, null, more))
        notifyObservers(Message.IN_PROGRESS, true)
        // The response is handled on an io thread. [items] is copy-on-write, so readers on other
        // threads iterate safely while it is filled.
        FlapClient.client.updateFeed(sectionId, if (more) fromKey else null, params).subscribeOnIo().subscribe({ response ->
            if (response.code == FeedResponse.RELOGIN_CODE) {
                // The items stay; the update ends with RELOGIN, and the hub asks the user to sign in
                // again to the service (the server's description of the section names it).
                val service = response.section?.service ?: contentServiceName
                // [updating] is cleared before anyone is told, so a listener may start a fetch at
                // once.
                updating.set(false)
                itemEventBus.post(SectionItemEvent(SectionItemMessage.EXCEPTION, null, more))
                notifyObservers(Message.IN_PROGRESS, false)
                notifyObservers(Message.END_UPDATE, null)
                notifyObservers(Message.RELOGIN, service)
                service?.let { FlipboardManager.instance.showReloginDialog(it) }
                return@subscribe
            }
            // The server's description of the section first, so that the pages its items make read it (meta2).
            response.section?.let { meta ->
                if (meta.title != null && meta.title != tocSection.title) {
                    tocSection.title = meta.title
                    sectionTitleBus.post(tocSection)
                }
                if (meta.boardId != null) tocSection.boardId = meta.boardId
                // The type is learned only while it is still the default, so a type given at
                // construction is never replaced.
                if (type == DEFAULT_TYPE && meta.feedType != null) type = meta.feedType!!
                if (meta.subsections != null) tocSection.subsections = meta.subsections
                // Unlike the fields above, these four are overwritten even with null.
                meta2.magazineTarget = meta.magazineTarget
                meta2.magazineVisibility = meta.magazineVisibility
                meta2.magazineContributorsCanInviteOthers = meta.magazineContributorsCanInviteOthers
                meta2.profileSectionLink = meta.profileSectionLink
            }
            itemEventBus.post(SectionItemEvent(SectionItemMessage.FETCH_STARTED, null, more))
            // A first page replaces everything, including items added with addPendingItems.
            if (!more) items.clear()
            for (item in response.items) {
                // Each item records where the page after its own starts.
                item.nextPageKey = response.pageKey
                items.add(item)
                itemEventBus.post(SectionItemEvent(SectionItemMessage.NEW_ITEM, item, more))
            }
            pageKey = response.pageKey
            // A page without a key marks the end. A library fetch from an older key also moves
            // [pageKey] and this flag.
            isExhausted = response.pageKey == null
            // Cleared before FETCH_ENDED, so a listener may ask for the next page at once.
            updating.set(false)
            needsRefresh = false
            // Set only on success, so a failed fetch leaves the section as stale as before.
            timestamp = SystemClock.elapsedRealtime()
            itemEventBus.post(SectionItemEvent(SectionItemMessage.FETCH_ENDED, null, more))
            notifyObservers(Message.IN_PROGRESS, false)
            notifyObservers(Message.END_UPDATE, null)
        }, { e ->
            // No FETCH_ENDED: it would make the paginator ask for the next page again at once.
            FlipboardManager.log.warn("fetching %s failed: %s", sectionId, e)
            // The items, [pageKey] and [isExhausted] stay as they were.
            updating.set(false)
            itemEventBus.post(SectionItemEvent(SectionItemMessage.EXCEPTION, null, more))
            notifyObservers(Message.EXCEPTION, e)
            notifyObservers(Message.IN_PROGRESS, false)
            notifyObservers(Message.END_UPDATE, null)
        })
    }

    /** [abbreviated]: the event belongs to a page-boundary fetch, not a full load. */
    class SectionItemEvent(val message: SectionItemMessage, val item: FeedItem?, val abbreviated: Boolean)

    enum class SectionItemMessage { NEW_ITEM, FETCH_TRIGGERED, FETCH_STARTED, FETCH_ENDED, EXCEPTION }

    /** When the section was last used. */
    var lastTouchedTime = 0L
        private set

    /** The items the section holds, without going to the server. */
    fun fetchItems(): rx.Observable<List<FeedItem>> = rx.Observable.just(items)

    fun touch() {
        // Wall-clock time, unlike [timestamp], which uses elapsedRealtime.
        lastTouchedTime = System.currentTimeMillis()
    }

    /** Whether the section has changes not yet saved. */
    private var changed = false

    fun isChanged() = changed

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    /** The item that covers the section: its first. */
    val coverItem: FeedItem?
        get() = items.firstOrNull()


    /** A person's profile section. */
    val isProfile: Boolean
        get() = isFlipboardProfile

    /** Set while the user has blocked the person whose profile this is. */
    var isBlocked = false

    /** Whether the section may be offered to [user] to follow: not cover stories, nor one of the user's own. */
    fun canShowTo(user: User): Boolean = !isCoverStories && !isOwnedBy(user) && (tocSection.userid == null || tocSection.userid != user.uid)

    /** The server's side panels of the section (a profile's counts of articles, magazines, followers). */
    fun fetchSidebarGroups(): rx.Observable<List<SidebarGroup>> = FlapClient.client.sectionSidebar(sectionId)
            .subscribeOnIo()
            .map { it.groups.orEmpty() }
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())

    /** Changes to the section that its screen shows, such as the server asking the user to invite contributors. */
    private val sectionChanges = RxBus<SectionChanged>()

    /**
     * Each subscriber hears only the changes posted after it subscribed.
     */
    val sectionChangedObservable: rx.Observable<SectionChanged>
        get() = sectionChanges.events()

    fun postSectionChanged(change: SectionChanged) = sectionChanges.post(change)

    sealed class SectionChanged {
        /** The user is asked to invite contributors to the magazine; [invite] is the server's invitation text. */
        class InviteToContribute(val invite: String?) : SectionChanged()
    }

    /** Whether the section is one of [user]'s magazines. */
    fun isOwnedBy(user: User): Boolean = user.getMagazines().any { it.remoteid == sectionId }

    fun notifyMetaModified() {
        // Marked as changed so that it is saved, and announced on the bus shared by all sections.
        changed = true
        sectionEventBus.post(SectionEvent.MetaModified(this))
    }

    /** Whether the user may change the section (a board they made). */
    var userEditable = false

    /** The titles of the topics a board is made of. */
    fun getTopicTitles(): List<String> = tocSection.subsections.orEmpty().mapNotNull { it.title }

    /** The publishers of the section's items. */
    fun getPublishers(): List<String> = items.mapNotNull { it.publisher }

    /** The sites the section's items come from. */
    fun getSites(): List<String> = items.mapNotNull { it.sourceURL?.let { url -> android.net.Uri.parse(url).host } }

    /** Something happened to [section] (its meta changed, its contributors were fetched). */
    open class SectionEvent(val section: Section) {
        class MetaModified(section: Section) : SectionEvent(section)
        class ContributorsUpdated(section: Section) : SectionEvent(section)
    }

    /** The people who contribute to the magazine besides its owner, as links to their profiles; null until fetched. */
    var contributors: List<FeedSectionLink>? = null

    /** Fetches the magazine's contributors into [contributors] and tells [sectionEventBus] (ContributorsUpdated). */
    fun fetchContributors() {
        // Only a result is handled here. Without one, [contributors] keeps its previous value.
        FlapClient.client.magazineContributors(sectionId).applySchedulers().subscribe(object : ObserverAdapter<flipboard.model.UserListResult>() {
            override fun onNext(result: flipboard.model.UserListResult) {
                // A null list becomes empty, so null keeps meaning "not fetched".
                contributors = result.items.orEmpty()
                sectionEventBus.post(SectionEvent.ContributorsUpdated(this@Section))
            }
        })
    }

    /** What the server says about the section besides its table-of-contents entry. */
    class Meta {
        var partnerId: String? = null
        var rootTopic: String? = null
        var magazineVisibility: MagazineVisibility? = null
        /** Added for another app (the data library), not by the user. */
        var librarySection = false
        /** The profile a magazine or profile section belongs to. */
        var profileSectionLink: FeedSectionLink? = null
        /** The masthead logos for light and dark toolbars. */
        var mastheadLogoLight: Image? = null
        var mastheadLogoDark: Image? = null
        var ecommerceCheckoutURL: String? = null
        /** The section's posts are numbered. */
        @JvmField
        var numbered = false

        fun getNumbered() = numbered
        /** Where items flipped into this magazine go. */
        var magazineTarget: String? = null
        /** The image of the topic the section is about. */
        var topicImage: Image? = null
        /** Contributors of the magazine may invite others to contribute. */
        var magazineContributorsCanInviteOthers = false
    }

    /**
     * Maps the server's "public" and "private" to these names.
     */
    enum class MagazineVisibility { @SerializedName("public") publicMagazine, @SerializedName("private") privateMagazine }

    /** What observers hear: an update failed, or an update is over, or the server asked the user to log in again, or an update started (true) or ended (false). */
    enum class Message { EXCEPTION, END_UPDATE, RELOGIN, IN_PROGRESS }

    class ItemEventBus {
        private val bus = RxBus<SectionItemEvent>()

        fun post(event: SectionItemEvent) = bus.post(event)

        fun events(): rx.Observable<SectionItemEvent> = bus.events()

        /** The events with one of the given messages. */
        fun observe(vararg messages: SectionItemMessage): rx.Observable<SectionItemEvent> = events().filter { it.message in messages }
    }

    companion object {
        /**
         * A section made without a type gets this one, and its first fetch may replace it.
         */
        const val DEFAULT_TYPE = "feed"

        const val COVER_STORIES_ID = "auth/flipboard/coverstories"

        /** Events about any section (see [SectionEvent]). */
        @JvmField
        val sectionEventBus = RxBus<SectionEvent>()

        /** The feed type of a board's section. */
        const val boardFeedType = "board"

        @JvmStatic
        fun refresh(section: Section, userInitiated: Boolean) = section.fetchNew(userInitiated)

        fun loadNextPage(section: Section, userInitiated: Boolean) = section.fetchMore(userInitiated)

        /** The services the app knows, from the services file. */
        @JvmStatic
        fun servicesManager() = ServicesManager

        /** Whether the user muted [item]'s source. */
        fun isMuted(item: FeedItem): Boolean = FlipboardManager.instance.user.isMuted(item)
    }
}
