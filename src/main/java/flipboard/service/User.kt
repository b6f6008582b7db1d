package flipboard.service

import android.os.Bundle
import flipboard.io.UserDataCache
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserService
import flipboard.toolbox.Observable
import flipboard.toolbox.Observer
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A user of the app, known by the uid the server gave it ("0" before it has one).
 */
class User(@JvmField val uid: String) : Observable<User, User.Message, Any?>() {
    enum class Message { SYNC_FAILED, SYNC_SUCCEEDED, SECTIONS_CHANGED, ACCOUNT_ADDED, ACCOUNT_REMOVED, MAGAZINES_CHANGED, MAGAZINE_REMOVED,
        SECTION_ADDED, SECTION_REMOVED, FOLLOWING_CHANGED, BOARD_REMOVED, ITEM_HIDDEN, ITEM_REMOVED }

    /**
     * A copy-on-write list, so loops over it (findSection, removeItem) see a fixed snapshot while
     * sections are added or removed.
     */
    @JvmField
    val sections = CopyOnWriteArrayList<Section>()
    /**
     * Keyed by the account's service, so the user holds at most one account per service.
     */
    private val accounts = HashMap<String, Account>()
    @JvmField
    val magazines = ArrayList<Magazine>()

    /** Events about the user: what changed. */
    @JvmField
    val eventBus = UserEventBus()

    /** What the user event bus carries. */
    interface UserBusMessage

    /**
     * Open so ItemHidden can extend it; forceUpdate and section are derived from message and data.
     */
    open class UserEvent(val message: Message, val user: User, val data: Any?) : UserBusMessage {
        /** The user's sections changed, so screens that show them are built again. */
        val forceUpdate: Boolean
            get() = message == Message.SECTIONS_CHANGED || message == Message.SECTION_ADDED || message == Message.SECTION_REMOVED || message == Message.BOARD_REMOVED

        /** The section the event is about, when it is about one. */
        val section: Section?
            get() = data as? Section
    }

    /** The user hid [item]; pages built from now on leave it out. */
    open class ItemHidden(user: User, val item: FeedItem) : UserEvent(Message.ITEM_HIDDEN, user, item)

    /** What the user said about an item in its menu; each hides the item. */
    enum class ItemActionMessage { DISINTEREST, OFF_TOPIC, MUTED_ITEM }

    /**
     * The user is always the app's current user, not one passed in; as an ItemHidden with
     * ITEM_HIDDEN, its item joins hiddenItemIds.
     */
    class ItemActionEvent(val action: ItemActionMessage, item: FeedItem) : ItemHidden(FlipboardManager.instance.user, item)

    class UserEventBus {
        private val bus = flipboard.toolbox.rx.RxBus<UserEvent>()

        fun post(event: UserEvent) = bus.post(event)

        fun events(): rx.Observable<UserEvent> = bus.events()

        /** The events with one of [messages]. */
        fun events(vararg messages: Message): rx.Observable<UserEvent> = events().filter { it.message in messages }

        /**
         * On the JVM the vararg overload also takes a Message array, so this one needs another
         * name to avoid a signature clash.
         */
        @JvmName("eventsIn")
        fun events(messages: Array<Message>): rx.Observable<UserEvent> = events(*messages)
    }
    /** Other users' magazines that this user contributes to, so may flip into. */
    @JvmField
    val contributorMagazines = ArrayList<Magazine>()

    /** The user's saved state (such as the services flips are shared to), once the server gave it. */
    @JvmField
    var userState: flipboard.model.UserState? = null

    /** Set when the user's data changed since it was last read from the server. */
    @Volatile
    var dirty = false

    /**
     * Not in sections, so findSection and isFollowing never find it.
     */
    @JvmField
    val coverStoriesSection = Section(Section.COVER_STORIES_ID, null, null, "flipboard", null, false)

    /** When the user's feeds were last refreshed, in millis. */
    @JvmField
    var lastRefreshTime = 0L

    /**
     * needsRefresh counts from this stamp: 900000 ms (15 minutes) later it is true, and while the
     * stamp is 0 it is true for any current time.
     */
    fun startRefresh() {
        lastRefreshTime = System.currentTimeMillis()
    }

    /** The user is whole once made. */
    fun isReady(): Boolean = true

    /** Every user may use widgets. */
    fun canUseWidgets(): Boolean = true

    /** Whether the server has no user to write to yet. */
    fun isReadOnly(): Boolean = uid == "0"

    /** Whether the user has signed in, so has a uid from the server. */
    fun isLoggedIn(): Boolean = !isReadOnly()

    /**
     * Matches on sectionId; the first match wins, and an empty list gives null.
     */
    fun findSection(remoteid: String): Section? = sections.firstOrNull { it.sectionId == remoteid }

    /** Whether the user follows [section] (has it among their sections). */
    fun isFollowing(section: Section): Boolean = findSection(section.sectionId) != null

    /**
     * Unlike the overload below, this adds duplicates and tells no observer.
     */
    fun addSection(section: Section) {
        sections.add(section)
    }

    /**
     * Adds [section] to the table of contents unless a section with its id is there; with [notify]
     * the observers hear SECTIONS_CHANGED. [navFrom] is where the user added it.
     */
    fun addSection(section: Section, userAction: Boolean, notify: Boolean, navFrom: String?, extras: Bundle?): Boolean {
        // A section whose id is already present is not added again; the result says whether it was
        // added.
        val added = findSection(section.sectionId) == null
        if (added) {
            log.info("%s adds %s from %s", if (userAction) "user" else "app", section.sectionId, navFrom)
            sections.add(section)
        }
        // Observers hear SECTIONS_CHANGED even when nothing was added.
        if (notify) notifyObservers(Message.SECTIONS_CHANGED, section)
        return added
    }

    /** Takes [section] out of the user's sections; the observers hear of it when [notify] is set. */
    fun removeSection(section: Section, notify: Boolean, userInitiated: Boolean, navFrom: String?): Boolean {
        // remove matches by equals, not by id; unfollow therefore first finds the user's own
        // instance by id.
        val removed = sections.remove(section)
        if (removed && notify) notifyObservers(Message.SECTIONS_CHANGED, section)
        return removed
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

    /**
     * The live list, not a copy; callers see later changes, including the clear in setMagazines.
     */
    fun getMagazines(): List<Magazine> = magazines

    /** The user's own magazines, then those the user contributes to. */
    fun getAllMagazines(): List<Magazine> = magazines + contributorMagazines

    /** Whether the user contributes to the magazine with the target [magazineTarget] (someone else's). */
    fun isMagazineContributor(magazineTarget: String): Boolean = contributorMagazines.any { it.magazineTarget == magazineTarget }

    /** Adds a magazine the user made; observers hear MAGAZINES_CHANGED. */
    fun addMagazine(magazine: Magazine) {
        // Added without a duplicate check.
        magazines.add(magazine)
        notifyObservers(Message.MAGAZINES_CHANGED, magazine)
    }

    /** The user's section with the remote id (given [title] while it has none), or a new one (not added to the user's sections). */
    fun getOrCreateSection(remoteid: String?, type: String?, title: String?, service: String?, imageUrl: String?): Section =
            findSection(remoteid.orEmpty())?.also { if (it.title == null) it.title = title }
                    ?: Section(remoteid.orEmpty(), type, title, service, imageUrl, false)

    /** Takes [item] out of the user's sections that hold it; event bus listeners hear ITEM_REMOVED. */
    fun removeItem(item: FeedItem) {
        for (section in sections) {
            // Matches by id, so copies of the item in several sections all go.
            section.items.removeAll { it.id == item.id }
        }
        // Posted after every section is cleaned, so listeners see the items already gone.
        eventBus.post(UserEvent(Message.ITEM_REMOVED, this, item))
    }

    /** The user's magazine with the remote id, or null. */
    fun getMagazine(remoteid: String?): Magazine? = magazines.firstOrNull { it.remoteid == remoteid }

    /** Ids of the items the user chose not to see. */
    val hiddenItemIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isItemHidden(item: FeedItem?): Boolean = item?.id in hiddenItemIds

    /**
     * Only ItemHidden events (ItemActionEvent included) carry an item; a plain UserEvent with
     * ITEM_HIDDEN casts to null and adds nothing. The subscription is never ended.
     */
    init {
        // An item the user hides stays hidden (the pages and the paginator leave it out).
        eventBus.events(Message.ITEM_HIDDEN).subscribe { event -> (event as? ItemHidden)?.item?.id?.let { hiddenItemIds.add(it) } }
    }

    /** The read-later service (Pocket, ...) the user has an account with, or null. */
    val service: flipboard.model.ConfigService?
        get() = ServicesManager.getReadLaterServices().firstOrNull { getAccount(it.id) != null }

    /** The hosts of the sources the user chose not to see. */
    val mutedSourceDomains: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether [item] comes from a source the user muted. */
    fun isMuted(item: FeedItem): Boolean = item.sourceURL?.let { android.net.Uri.parse(it).host }?.let { it in mutedSourceDomains } ?: false

    /**
     * Only logs; no state changes.
     */
    fun onLikeToggled(liked: Boolean) {
        FlipboardManager.log.info("user %s %s an item", uid, if (liked) "liked" else "unliked")
    }

    fun findAccount(service: String?): Account? = accounts[service]

    /** Adds the account (null adds nothing) and tells the observers. */
    fun addAccount(account: Account?) {
        if (account != null) {
            // Replaces any account of the same service; observers still hear ACCOUNT_ADDED.
            accounts[account.service] = account
            notifyObservers(Message.ACCOUNT_ADDED, account)
        }
    }

    fun removeAccount(service: String) {
        // Observers are told only when an account was there to remove.
        accounts.remove(service)?.let { notifyObservers(Message.ACCOUNT_REMOVED, it) }
    }

    /** The accounts as the server lists them, for a user that is not shown yet. */
    fun setServices(services: List<Account>?, readLaterServices: List<Account>?) {
        // No observer is told. Read-later accounts come last, so one sharing a service with a
        // regular account replaces it.
        accounts.clear()
        (services.orEmpty() + readLaterServices.orEmpty()).forEach { accounts[it.service] = it }
    }

    /** Replaces the accounts with the server's list, telling the observers of each added and removed one. */
    fun updateServices(services: List<Account>?, readLaterServices: List<Account>?) {
        // The same later-wins rule as setServices. The key difference is a new set, so
        // removeAccount does not change the keys being walked.
        val updated = (services.orEmpty() + readLaterServices.orEmpty()).associateBy { it.service }
        (accounts.keys - updated.keys).forEach { removeAccount(it) }
        // Only new accounts or ones whose serviceId changed are added again. An account with the
        // same serviceId but other changed fields keeps its old object.
        updated.values.filter { accounts[it.service]?.serviceId != it.serviceId }.forEach { addAccount(it) }
    }

    fun setMagazines(list: List<Magazine>?) {
        // A null list leaves no magazines, and no observer hears MAGAZINES_CHANGED.
        magazines.clear()
        magazines.addAll(list.orEmpty())
    }

    fun updateMagazines(list: List<Magazine>?) {
        setMagazines(list)
    }

    /**
     * Copy-on-write so syncEnded can remove observers while looping over them.
     */
    private val syncObservers = CopyOnWriteArrayList<Observer<User, Message, Any?>>()

    /** Tells the observer, once, when the next sync ends, whether it failed or succeeded. */
    fun addSuccessObserver(observer: Observer<User, Message, Any?>) {
        // An observer added while a sync is under way hears that sync's end.
        syncObservers.add(observer)
    }

    /** Fetches the user's services and magazines from the server; observers hear of the end on the main thread. */
    fun sync() {
        // The lists change on the io thread; only the notifications go to the main thread.
        FlapClient.client.userInfo().subscribeOnIo().subscribe({ info ->
            if (info.success) {
                updateServices(info.myServices, info.myReadLaterServices)
                updateMagazines(info.magazines)
                // Replaced, not merged. After a failed sync the old contributors stay.
                contributorMagazines.clear()
                contributorMagazines.addAll(info.contributorMagazines.orEmpty())
            }
            // When success is false, services and magazines stay unchanged and observers hear
            // SYNC_FAILED.
            syncEnded(if (info.success) Message.SYNC_SUCCEEDED else Message.SYNC_FAILED)
        }, { syncEnded(Message.SYNC_FAILED) })
    }

    private fun syncEnded(message: Message) {
        FlipboardManager.instance.post(Runnable {
            // Regular observers hear first, then the one-time sync observers.
            notifyObservers(message, null)
            for (observer in syncObservers) {
                // Removed before it is told, so an observer that adds itself again waits for the
                // next sync.
                syncObservers.remove(observer)
                observer.notify(this, message, null)
            }
        })
    }

    /** A new account starts with the services and magazines the server gave it. */
    fun onAccountCreated() {
        sync()
    }

    /** Whether the user has a Flipboard account (not only a device's anonymous user). */
    fun isRegistered(): Boolean = getAccount("flipboard") != null

    /** Back in the app, a registered user's services and magazines are read again. */
    fun onAppForegrounded() {
        // A user with no "flipboard" account never syncs from here.
        if (isRegistered()) sync()
    }

    /** A sync that failed for want of a connection is tried again once there is one. */
    fun onNetworkConnected() {
        if (isRegistered()) sync()
    }

    /** Fetches the user's magazines from the server. */
    fun fetchMagazines() {
        // Services and contributor magazines are left as they are. A failure is only logged, and
        // no observer hears it.
        FlapClient.client.userInfo().subscribeOnIo().subscribe({ info ->
            if (info.success) updateMagazines(info.magazines)
        }, { e -> log.warn("fetching magazines failed: %s", e) })
    }

    /** The items the user's sections hold in memory. */
    fun sectionCache() = SectionCache()

    inner class SectionCache {
        /** At the end of a session the loaded items are let go; sections fetch anew next time. */
        fun onSessionEnded() {
            // The sections stay; only their items are dropped.
            sections.forEach { it.items.clear() }
        }
    }

    /** The links to [service]'s web pages that the user's account there has (a subscription page, ...). */
    fun getWebLinks(service: String?): List<UserService.WebLink> = service?.let { accounts[it]?.userInfo?.webLinks }.orEmpty()

    /** The user's subscription state on paywall [service]: "subscribed" with an account there, else "none". */
    fun getPaywallStatus(service: String?): String = if (service != null && accounts[service]?.userInfo?.subscriptionLevel != null) "subscribed" else "none"

    /** What the user's subscription on [service] gives access to, or null without one. */
    fun getPaywallAccessLevel(service: String?): String? = service?.let { accounts[it]?.userInfo?.subscriptionLevel }

    /** Whether the user's sections were last read from the server longer ago than [REFRESH_INTERVAL_MS] before [now]. */
    fun needsRefresh(now: Long): Boolean = now - lastRefreshTime > REFRESH_INTERVAL_MS

    /**
     * Reads the user's sections from the server again; the user's event bus hears
     * SECTIONS_CHANGED when they changed, and [observer] hears the end.
     */
    fun refresh(observer: Flap.TypedResultObserver<*>?) {
        // Stamped before the request, so a failed refresh still counts as recent until the
        // interval passes.
        lastRefreshTime = System.currentTimeMillis()
        // The cast is unchecked; onResult gets whatever UserDataCache emits, whatever the
        // observer's type.
        @Suppress("UNCHECKED_CAST")
        val resultObserver = observer as Flap.TypedResultObserver<Any?>?
        UserDataCache.refresh().subscribe({
            resultObserver?.onResult(it)
        }, { e ->
            log.warn("refreshing the user's sections failed: %s", e)
            // The observer gets the exception's text, not the exception.
            resultObserver?.onError(e.toString())
        })
    }

    /**
     * Makes [section] a favorite (a section of the user's home), as the server keeps it; fails
     * with [MaxFavoritesReachedException] when the home is full.
     */
    fun addFavorite(section: Section): rx.Observable<Section> {
        val max = getConfigSetting().MaxFavoritesCount
        // The limit counts all the user's sections. With max 10 and 10 sections, a new one fails,
        // but one already followed always succeeds.
        if (findSection(section.sectionId) == null && sections.size >= max) {
            return rx.Observable.error(MaxFavoritesReachedException(max))
        }
        if (findSection(section.sectionId) == null) follow(section, "home_carousel", null)
        return rx.Observable.just(section)
    }

    /** A user who has not signed in (the device's user, with no uid from the server). */
    fun isAnonymous(): Boolean = isReadOnly()

    /**
     * Follows [section]: it joins the user's sections and the server's list of them, and the
     * user's event bus hears SECTION_ADDED. [adMetric] is the ad metric of a follow from an ad.
     */
    fun follow(section: Section, navFrom: String?, adMetric: String?) {
        // The local change comes first, without waiting for the server.
        addSection(section, true, true, navFrom, null)
        adMetric?.let { FLAdManager.logAdMetric(it) }
        eventBus.post(UserEvent(Message.SECTION_ADDED, this, section))
        // A server failure does not undo the local add; followFailed posts SYNC_FAILED with the
        // section.
        FlapClient.client.follow(section.sectionId).subscribeOnIo().subscribe({ if (!it.success) followFailed(section, it.errormessage) }, { e -> followFailed(section, e) })
    }

    /** Unfollows [section], the other way round; the event bus hears SECTION_REMOVED. */
    fun unfollow(section: Section, navFrom: String?, adMetric: String?) {
        // The section the user holds, found by id, is removed, since the one passed in may be
        // another instance.
        findSection(section.sectionId)?.let { removeSection(it, true, true, navFrom) }
        adMetric?.let { FLAdManager.logAdMetric(it) }
        // Posted even when the user did not follow the section.
        eventBus.post(UserEvent(Message.SECTION_REMOVED, this, section))
        FlapClient.client.unfollow(section.sectionId).subscribeOnIo().subscribe({ if (!it.success) followFailed(section, it.errormessage) }, { e -> followFailed(section, e) })
    }

    private fun followFailed(section: Section, e: Any?) {
        log.warn("following %s failed: %s", section.sectionId, e)
        // SYNC_FAILED with a section in data marks a failed follow or unfollow.
        eventBus.post(UserEvent(Message.SYNC_FAILED, this, section))
    }

    /** Tells the event bus that whether the user follows [section] may have changed. */
    fun notifyFollowingChanged(section: Section) {
        eventBus.post(UserEvent(Message.FOLLOWING_CHANGED, this, section))
    }

    override fun toString() = uid

    companion object {
        /** How long the user's sections read from the server count as current. */
        const val REFRESH_INTERVAL_MS = 15 * 60 * 1000L

        /** Whether the app's user has signed in. */
        fun isLoggedIn(): Boolean = FlipboardManager.instance.user.isLoggedIn()

        @JvmField
        val log: Log = Log.getLog("user")
    }
}
