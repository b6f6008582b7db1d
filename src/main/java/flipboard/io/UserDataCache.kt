package flipboard.io

import flipboard.model.UserInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.util.concurrent.Callable

/**
 * The signed-in user's data as the server last sent it.
 */
object UserDataCache {
    /**
     * Volatile, so a value written on the io thread by refresh is seen on other threads.
     */
    @Volatile
    var userInfo: UserInfo? = null
        private set

    /**
     * Changes to the user's data that screens follow: the favorites (their order, a removal), a
     * magazine the user made.
     */
    @JvmField
    val eventBus = RxBus<UserDataCacheEvent>()

    sealed class UserDataCacheEvent {
        /** The user's favorites are now [sections]. */
        class FavoritesChangedEvent(@JvmField val sections: List<Section>) : UserDataCacheEvent()

        /** The user made the magazine with the remote id [magazineId]. */
        class MagazineAddedEvent(@JvmField val magazineId: String) : UserDataCacheEvent()
    }

    /** The user's sections as the server last listed them (its user data), fetched when none is kept, then the sections opened outside them. */
    fun loadSections(): Observable<List<Section>> = (userInfo?.let { Observable.just(it) } ?: refresh())
            .map { info -> info.sections.orEmpty().map { FlipboardManager.instance.user.findSection(it.remoteid) ?: keptSections[it.remoteid] ?: Section(it) } + keptSections.values }

    /** Sections that aren't the user's, kept by id once opened on their own screen. */
    private val keptSections = java.util.concurrent.ConcurrentHashMap<String, Section>()

    /** Keeps [section], opened outside the user's sections, so that its screen finds it through [loadSections]. */
    fun keepSection(section: Section): Section = section.also { keptSections[it.sectionId] = it }

    fun keptSection(sectionId: String): Section? = keptSections[sectionId]

    /** Fetches the user's data again and keeps it; the user's sections become the ones it lists. */
    fun refresh(): Observable<UserInfo> = FlapClient.client.userInfo().subscribeOnIo().doOnNext {
        // Kept before the sections are applied from it.
        userInfo = it
        applySections(it)
    }

    /** The user's sections once the user's data is there: the kept data, or the server's. */
    fun observeUserData(): Observable<List<Section>> = (userInfo?.let { Observable.just(it) } ?: refresh()).map { FlipboardManager.instance.user.sections.toList() }

    /** The user's sections follow [info]'s list, in its order; the user's event bus hears a change. */
    private fun applySections(info: UserInfo) {
        // Data without a section list leaves the user's sections as they are.
        val tocSections = info.sections ?: return
        val user = FlipboardManager.instance.user
        // Sections the user already has are reused by remote id, keeping their state; others are
        // built from the list entry.
        val sections = tocSections.map { user.findSection(it.remoteid) ?: Section(it) }
        // Compared by id in order: a new order counts as a change, and the same ids in the same
        // order post nothing.
        if (sections.map { it.sectionId } != user.sections.map { it.sectionId }) {
            user.sections.clear()
            user.sections.addAll(sections)
            user.eventBus.post(User.UserEvent(User.Message.SECTIONS_CHANGED, user, null))
        }
    }

    /** The user's favorites: the sections of the home, in their order. */
    fun loadFavorites(): Callable<List<Section>> = Callable { FlipboardManager.instance.user.sections.toList() }

    /** Moves the favorite at [from] to [to]; the new order is kept on the server. */
    fun reorder(from: Int, to: Int): Callable<List<Section>> = Callable {
        val user = FlipboardManager.instance.user
        val list = user.sections.toMutableList()
        // [A,B,C,D] from 0 to 2 gives [B,C,A,D]; an index out of range throws.
        list.add(to, list.removeAt(from))
        // Blocks the calling thread until the server answers.
        val response = FlapClient.client.reorderSections(list.joinToString(",") { it.sectionId }).toBlocking().first()
        // On failure the local order stays as it was.
        if (!response.success) throw IllegalStateException(response.errormessage)
        user.sections.clear()
        user.sections.addAll(list)
        // The kept user data follows the new order too.
        userInfo?.sections = list.map { it.tocSection }
        eventBus.post(UserDataCacheEvent.FavoritesChangedEvent(list))
        list
    }

    fun containsSection(section: Section): Boolean = FlipboardManager.instance.user.findSection(section.sectionId) != null

    /** Removes [sections] from the user's home, on the server too ([navFrom]: where the user did it). */
    fun removeSections(sections: List<Section>, navFrom: String): Observable<List<Section>> = Observable.fromCallable {
        val user = FlipboardManager.instance.user
        sections.forEach { user.unfollow(it, navFrom, null) }
        // The kept user data follows what the unfollows left.
        userInfo?.sections = user.sections.map { it.tocSection }
        val left = user.sections.toList()
        eventBus.post(UserDataCacheEvent.FavoritesChangedEvent(left))
        left
    }

    /** The ids of the pages (sections) the user's home has now. */
    fun currentPages(): List<String> = FlipboardManager.instance.user.sections.map { it.sectionId }

    /** Lets go of the kept user data; the next [observeUserData] reads it from the server again. */
    fun trimCache() {
        // The next loadSections or observeUserData fetches from the server again.
        userInfo = null
    }

}
