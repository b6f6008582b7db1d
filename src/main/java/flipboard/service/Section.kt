package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.toolbox.Observable
import flipboard.toolbox.rx.RxBus

/**
 * A feed the user can open, described by its [tocSection]. Its observers hear of its updates.
 */
class Section(remoteid: String, type: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean) : Observable<Section, Section.Message, Any?>() {
    @JvmField
    val tocSection = TocSection().also {
        it.remoteid = remoteid
        it.title = title
        it.service = service
    }
    val type: String = type ?: DEFAULT_TYPE
    val imageUrl = imageUrl
    val isPrivate = isPrivate

    val sectionId: String
        get() = tocSection.remoteid

    @JvmField
    var title: String? = title

    @JvmField
    var subtitle: String? = null

    @JvmField
    var pageCount: String? = null

    val meta2 = Meta()

    /** The section's items, as last fetched. */
    @JvmField
    var items: List<FeedItem> = emptyList()

    /** The fetches of the section's items: each event tells how one went. */
    @JvmField
    val itemEventBus = ItemEventBus()

    /** When the section was last used. */
    var lastTouchedTime = 0L
        private set

    fun hasItems() = items.isNotEmpty()

    /** The items the section holds, without going to the server. */
    fun fetchItems(): rx.Observable<List<FeedItem>> = rx.Observable.just(items)

    fun touch() {
        lastTouchedTime = System.currentTimeMillis()
    }

    /** Whether the section has changes not yet saved. */
    private var changed = false

    fun isChanged() = changed

    fun setChanged(changed: Boolean) {
        this.changed = changed
    }

    fun notifyMetaModified() {
        changed = true
    }

    /** What the server says about the section besides its table-of-contents entry. */
    class Meta {
        var rootTopic: String? = null
        var magazineVisibility: MagazineVisibility? = null
    }

    enum class MagazineVisibility { publicMagazine, privateMagazine }

    /** What observers hear: an update failed, or an update is over. */
    enum class Message { EXCEPTION, END_UPDATE }

    enum class SectionItemMessage { FETCH_ENDED, EXCEPTION }

    class SectionItemEvent(val message: SectionItemMessage)

    class ItemEventBus {
        private val bus = RxBus<SectionItemEvent>()

        fun post(event: SectionItemEvent) = bus.post(event)

        fun events(): rx.Observable<SectionItemEvent> = bus.events()

        /** The events with one of the given messages. */
        fun observe(vararg messages: SectionItemMessage): rx.Observable<SectionItemEvent> = events().filter { it.message in messages }
    }

    companion object {
        const val DEFAULT_TYPE = "feed"
        const val COVER_STORIES_ID = "auth/flipboard/coverstories"

        /** Fetches the section's items from the server. */
        @JvmStatic
        fun refresh(section: Section, userInitiated: Boolean) {
            val request = FlipboardManager.instance.createUpdateRequest(FlipboardManager.instance.user, userInitiated)
            request.addSection(section, null, null)
            request.schedule()
        }
    }
}
