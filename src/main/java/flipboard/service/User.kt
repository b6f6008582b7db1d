package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A user of the app, known by the uid the server gave it ("0" before it has one).
 */
class User(@JvmField val uid: String) {
    private val sections = CopyOnWriteArrayList<Section>()
    private val accounts = HashMap<String, Account>()
    private val magazines = ArrayList<Magazine>()

    @JvmField
    val coverStoriesSection = Section(Section.COVER_STORIES_ID, null, null, "flipboard", null, false)

    /** When the user's feeds were last refreshed, in millis. */
    @JvmField
    var lastRefreshTime = 0L

    fun startRefresh() {
        lastRefreshTime = System.currentTimeMillis()
    }

    /** The user is whole once made. */
    fun isReady(): Boolean = true

    /** Every user may use widgets. */
    fun canUseWidgets(): Boolean = true

    /** Whether the server has no user to write to yet. */
    fun isReadOnly(): Boolean = uid == "0"

    fun findSection(remoteid: String): Section? = sections.firstOrNull { it.sectionId == remoteid }

    fun addSection(section: Section) {
        sections.add(section)
    }

    /** The user's section that [link] names, or a new one for it. */
    fun getSectionForLink(link: FeedSectionLink?): Section? =
            link?.let { findSection(it.remoteid) ?: Section(it.remoteid, null, null, null, null, false) }

    /** The user's account on a service, or null. */
    fun getAccount(service: String): Account? = accounts[service]

    /** The services the user has an account with. */
    fun accountServices(): Set<String> = accounts.keys

    /** The user's own id on a service, or null without an account there. */
    fun getServiceRemoteId(service: String?): String? = accounts[service]?.serviceId

    fun getMagazines(): List<Magazine> = magazines

    /** Ids of the items the user chose not to see. */
    val hiddenItemIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isItemHidden(item: FeedItem?): Boolean = item?.id in hiddenItemIds

    fun onLikeToggled(liked: Boolean) {
        FlipboardManager.log.info("user %s %s an item", uid, if (liked) "liked" else "unliked")
    }

    override fun toString() = uid

    companion object {
        @JvmField
        val log: Log = Log.getLog("user")
    }
}
