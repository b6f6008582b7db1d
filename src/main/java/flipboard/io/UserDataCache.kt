package flipboard.io

import flipboard.model.UserInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * The signed-in user's data as the server last sent it.
 */
object UserDataCache {
    @Volatile
    var userInfo: UserInfo? = null
        private set

    /** The user's sections as the server last listed them (its user data), fetched when none is kept. */
    fun loadSections(): Observable<List<Section>> = (userInfo?.let { Observable.just(it) } ?: refresh())
            .map { info -> info.sections.orEmpty().map { FlipboardManager.instance.user.findSection(it) ?: Section(it, null, null, null, null, false) } }

    /** Fetches the user's data again and keeps it. */
    fun refresh(): Observable<UserInfo> = FlapClient.client.userInfo().subscribeOnIo().doOnNext { userInfo = it }
}
