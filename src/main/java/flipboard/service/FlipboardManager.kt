package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Handler
import android.view.View
import android.os.Looper
import flipboard.FlavorModule
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.io.NetworkManager
import flipboard.service.audio.FLAudioManager
import flipboard.toolbox.AppStateHelper
import android.content.Intent
import android.content.IntentFilter
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigFirstLaunch
import flipboard.model.ConfigService
import flipboard.model.FirstRunSection
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import flipboard.toolbox.Format
import flipboard.toolbox.Observable
import flipboard.toolbox.Observer
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.RxBus
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import rx.schedulers.Schedulers

/**
 * The app's hub: one instance, made when the application starts. Creating it makes it [instance].
 */
class FlipboardManager(@JvmField val appContext: Context) : Flap() {
    /** How the app's first screen shows the user's sections. */
    enum class RootScreenStyle { TOC, CAROUSEL }

    /**
     * Process-wide state, reachable without holding the instance.
     */
    companion object {
        /**
         * Reading this before the manager is constructed throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: FlipboardManager

        /** Keeps [view]'s content below the status bar, which screens laid out under it leave clear. */
        @JvmStatic
        fun addToolbarPadding(view: View) {
            // getIdentifier returns 0 when the platform has no such dimension.
            val id = view.resources.getIdentifier("status_bar_height", "dimen", "android")
            // With no dimension found, no padding is added.
            val statusBar = if (id > 0) view.resources.getDimensionPixelSize(id) else 0
            // The bar height is added to the current top padding, so calling this twice on one
            // view doubles it.
            view.setPadding(view.paddingLeft, view.paddingTop + statusBar, view.paddingRight, view.paddingBottom)
        }

        /** [activity] came to the front: usage names it as the place the user is. */
        @JvmStatic
        fun onActivityResumed(activity: android.app.Activity) {
            // Screens that are not FlipboardActivity are named by their class's simple name.
            activityName = (activity as? flipboard.activities.FlipboardActivity)?.getPageName() ?: activity.javaClass.simpleName
        }

        val log: Log = Log.getLog(Log.defaultEnabled, "flipboard")

        /** Events for the whole app, such as a change of locale. */
        val rxBus = RxBus<Any>()

        /** The configuration of service [id] from the services file (an empty one when it has none). */
        @JvmStatic
        fun getConfigService(id: String?): ConfigService = ServicesManager.getServicesById()[id] ?: ConfigService().apply { this.id = id ?: "" }

        /** The ids that identify this install: "uid" (the user) and "udid" (the device). */
        val uidPreferences: SharedPreferences by lazy { instance.appContext.getSharedPreferences("flipboard_uid", Context.MODE_PRIVATE) }

        /** The screen or place the user came from, for the next usage event that reports it. */
        @JvmStatic
        var activityName: String? = null

        /** Clears the pending-dialog flag of the [instance]. */
        fun clearDialogPending() = instance.clearDialogPending()

        /** A random id for this run of the app, sent with each request. */
        val tuuid: String = UUID.randomUUID().toString()

        /** The app's first screen: the home carousel here (HomeCarouselActivity), not the table of contents. */
        fun getRootScreenStyle(): RootScreenStyle = RootScreenStyle.CAROUSEL

        /** Whether screens keep their playback controls off: while an automated tester (the monkey) drives the app. */
        @JvmStatic
        fun isControllerDisabled(): Boolean = android.app.ActivityManager.isUserAMonkey()

        /** The bundle the app is installed as, filled with the build flavor. */
        val bundleFormat = "flipboard-" + FlipboardApplication.versionName + "-%s"

        /** Takes a trace line that the build does not keep. */
        @Suppress("UNUSED_PARAMETER")
        fun discardString(s: String) {
        }

        /** "4.0.8" becomes 4000008: three digits for each of the first three parts. */
        @JvmStatic
        fun parseVersionNumber(version: String?): Int {
            // A null version gives no parts, and so 0.
            val parts = version?.split('.') ?: emptyList()
            // Missing or non-numeric parts count as 0. Parts after the third are ignored. For
            // ordering to hold, each part must stay below 1000 and the first below 2148, or the
            // Int overflows.
            return (0..2).fold(0) { n, i -> n * 1000 + (parts.getOrNull(i)?.toIntOrNull() ?: 0) }
        }

        /** The API tokens of the signed-in user, stored by [refreshAccountTokens]. */
        var accessToken: String? = null
        /**
         * These are held in memory only until refreshAccountTokens writes them to uidPreferences.
         */
        var refreshToken: String? = null

        /** The language sent to the server; Chinese keeps its region ("zh_TW"), as script follows it. */
        @JvmStatic
        fun resolveLanguage(lang: String, locale: String): String = if (lang == "zh") locale else lang

        /** Whether text views draw each segment from a String rather than from the char array. */
        @JvmField
        var drawTextAsString = false

        /** The app's typeface that layouts name ("normal", "bold", ...); other names get the normal one. */
        @JvmStatic
        fun getTypefaceByName(name: String?): Typeface? = when (name) {
            "bold" -> instance.boldTypeface
            "black" -> instance.blackTypeface
            "medium" -> instance.mediumTypeface
            "mediumCondensed" -> instance.mediumCondensedTypeface
            "light" -> instance.lightTypeface
            "serif" -> instance.normalSerifTypeface
            "boldSerif" -> instance.boldSerifTypeface
            else -> instance.normalTypeface
        }

        /** The typeface of a card's title. */
        @JvmStatic
        fun getDefaultTypeface(): Typeface = instance.normalTypeface

        /** The typeface of a card's title when the card blends into a page of several items. */
        @JvmStatic
        fun getBlendTypeface(): Typeface = instance.normalSerifTypeface

        /** The typeface of a text field's label and helper text. */
        @JvmStatic
        fun getAccentTypeface(): Typeface = instance.mediumTypeface

        /** The remote files the app watches, by name; one set for the process. */
        val watchedFiles = HashMap<String, RemoteWatchedFile>()

        /** When the app last came to the foreground, and when magazines were last fetched (elapsed realtime). */
        var lastForegroundTime = 0L
        /**
         * Both start at 0, meaning never.
         */
        var lastMagazineFetchTime = 0L

        /** While set, coming back to the foreground sends no "enter" event. */
        @Volatile
        var resetPending = false

        /** The audio player, while one exists. */
        val audioManager: FLAudioManager?
            get() = FLAudioManager.instance

        /** Set once Play services have no advertising id to give. */
        @Volatile
        var advertisingIdUnavailable = false

        /**
         * The flag is volatile so that threads asking for the id see it at once.
         */
        fun onAdvertisingIdUnavailable() {
            advertisingIdUnavailable = true
            log.info("no advertising id available")
        }

        /** Push notifications default to on for a registered user who never chose. */
        fun ensurePushNotificationDefaults(user: User) {
            val prefs = instance.settingsPreferences
            // The key is per uid, so each user on the device keeps their own choice.
            val key = "push_notifications_" + user.uid
            // An existing value, including false, is never overwritten.
            if (!prefs.contains(key)) {
                prefs.edit().putBoolean(key, true).apply()
            }
        }

        /** Tells the app's bus that a new config is in force. */
        fun onConfigUpdated() {
            // Subscribers get the current config setting itself, not just a signal.
            rxBus.post(getConfigSetting())
        }

        /** The sections the user picked on the first-launch screen, for the first table of contents. */
        @JvmStatic
        val firstRunSections: MutableSet<FirstRunSection> = LinkedHashSet()

        /** The server's first-launch config (firstLaunch.json), or null before it has been fetched. */
        @JvmStatic
        fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
            // The call can start a background fetch. The first call before any copy exists gets
            // empty bytes, hence null.
            val bytes = instance.getRemoteWatchedFile("firstLaunch.json").readBytes()
            return if (bytes.isEmpty()) null else JsonSerializationWrapper.fromJson<ConfigFirstLaunch>(bytes, ConfigFirstLaunch::class.java)
        }
    }

    /**
     * This init runs before the property initializers below it, so any of them that reach instance
     * find it set.
     */
    init {
        instance = this
    }

    val resources: Resources
        get() = appContext.resources

    val app: FlipboardApplication by lazy(AppProvider)

    /** The app's settings, the "flipboard_settings" store. */
    val settingsPreferences: SharedPreferences
        get() = globalSharedPrefs

    /**
     * Replaced only by switchUser and logOut.
     */
    var user: User = DefaultUserProvider().also { it.addObserver(UserMessageObserver) }
        private set

    /** Tells observers of changes to the user's sections, such as another user taking over. */
    val sectionsProxy = Observable.Proxy<FlipboardManager, SectionsAndAccountMessage, Any?>(this)

    fun addSectionsObserver(observer: Observer<FlipboardManager, SectionsAndAccountMessage, Any?>) {
        sectionsProxy.addObserver(observer)
    }

    /** While set, feeds are not updated in the background. */
    var isFeedUpdateFrozen = false

    fun createUpdateRequest(user: User, userInitiated: Boolean) = UpdateRequest(user, userInitiated)

    /**
     * Made once per install: generated on first use, stored, then read back on later runs. The
     * default synchronized lazy keeps to one id per process.
     */
    val udid: String by lazy {
        uidPreferences.getString("udid", null)
                ?: UUID.randomUUID().toString().also { uidPreferences.edit().putString("udid", it).apply() }
    }

    val crashInfo = CrashInfo()

    /** The content guide edition in use, once one is chosen. */
    var currentEdition: Edition? = null

    val appMode: String
        get() = if (app.isTablet) "tablet" else "phone"

    /**
     * Caches bundleName. Once set, it is only read again after clearBundleName.
     */
    private var bundle: String? = null

    /** The bundle the app was first installed as, or this build's. */
    val bundleName: String
        get() = bundle ?: (settingsPreferences.getString(FlipboardApplication.installedVersionKey, null)
                ?: Format.format(bundleFormat, "store")).also { bundle = it }

    fun clearBundleName() {
        bundle = null
    }

    fun versionSuffix(): String = bundleName

    /**
     * An absent key means a first launch. logOut removes the key to bring that back.
     */
    fun isFirstLaunch(): Boolean = settingsPreferences.getBoolean("firstLaunch", true)

    fun handleAppUpgrade() {
        log.info("upgraded to %s", FlipboardApplication.version)
    }

    /** The services the user has an account with. */
    val activeConfigServices: List<ConfigService>
        get() = user.accountServices().map { ServicesManager.getServicesById()[it] ?: ConfigService().apply { id = it } }

    // Threads
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A cached pool grows a thread for each concurrent task and reuses idle ones.
     */
    private val background = Executors.newCachedThreadPool()

    /**
     * Compares thread identity against the main looper's thread.
     */
    val isMainThread: Boolean
        get() = Looper.getMainLooper().thread === Thread.currentThread()

    fun post(r: Runnable) {
        mainHandler.post(r)
    }

    fun postDelayed(delayMillis: Long, r: Runnable) {
        mainHandler.postDelayed(r, delayMillis)
    }

    /** Sends [item] to the magazine [target]; with no item, subscribes [user] to the magazine. */
    fun sendMagazineItem(user: User, target: String?, item: FeedItem?, observer: Flap.TypedResultObserver<@JvmSuppressWildcards Map<String, Any>>) {
        // A null item sends no "oid".
        magazineRequest(FlapClient.client.sendToMagazine(target, item?.id), observer)
    }

    inner class RemoveFromMagazineRequest(val user: User) {
        fun send(target: String, item: FeedItem, observer: Flap.TypedResultObserver<@JvmSuppressWildcards Map<String, Any>>) {
            magazineRequest(FlapClient.client.removeFromMagazine(target, item.id), observer)
        }
    }

    inner class DeleteMagazineRequest(val user: User) {
        fun send(target: String, observer: Flap.TypedResultObserver<@JvmSuppressWildcards Map<String, Any>>) {
            magazineRequest(FlapClient.client.destroyMagazine(target), observer)
        }
    }

    /**
     * There is no observeOnMain here, so the observer hears back on an io thread. A successful
     * answer with no result gives an empty map; a failure with no message gives "".
     */
    private fun magazineRequest(request: rx.Observable<flipboard.model.FlapObjectResult<Map<String, Any>>>, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        request.subscribeOnIo().subscribe({ response ->
            if (response.success) observer.onResult(response.result ?: emptyMap()) else observer.onError(response.errormessage ?: "")
        }, { e -> observer.onError(e.message ?: e.toString()) })
    }

    /** The user's accounts that flips can be posted to as well (services.json's canCompose). */
    fun getComposeAccounts(): List<Account> = user.accountServices().filter { getConfigService(it).canCompose }.mapNotNull { user.getAccount(it) }

    /**
     * On the main thread, r runs synchronously before this returns; elsewhere it is queued.
     */
    fun runOnMainThread(r: Runnable) {
        if (isMainThread) r.run() else post(r)
    }

    fun runInBackground(r: Runnable) {
        background.execute(r)
    }

    fun runFunctionOnMainThread(f: () -> Unit) {
        runOnMainThread(Runnable { f() })
    }

    // Items
    /** Fetches the likes and comments of [items] and merges them into each item's commentary. */
    fun fetchActivityForItems(items: List<FeedItem>) {
        // Keyed by activity id. Items without one are skipped, and for duplicate ids the last item
        // wins.
        val map = HashMap<String, FeedItem>()
        items.forEach { item -> item.itemActivityId?.let { map[it] = item } }
        // With no activity ids, nothing is sent and the observer is never made.
        if (map.isEmpty()) return
        val list = ArrayList(map.values)
        fetchCommentary(user, list, FetchCommentaryObserver(map, list))
    }

    /** Fetches the commentary of [items]; each item gets it with its expiry after [observer] has heard it. */
    @Suppress("UNUSED_PARAMETER")
    fun fetchCommentary(user: User, items: List<FeedItem>, observer: Flap.CommentaryObserver) {
        val map = HashMap<String, FeedItem>()
        items.forEach { item -> item.itemActivityId?.let { map[it] = item } }
        // The time the request starts is passed on, so commentary expiry is counted from before
        // the fetch.
        fetchCommentary(map.keys.toList(), CommentaryCallback(map, System.currentTimeMillis(), observer))
    }

    /** Fetches the commentary of the items with the activity ids [ids]; the observer hears it on a background thread. */
    fun fetchCommentary(ids: List<String>, observer: Flap.CommentaryObserver) {
        // "global" is always false. Results and errors are both delivered on an io thread.
        FlapClient.client.commentary(ids, false).subscribeOnIo()
                .subscribe({ result -> observer.onResult(result) }, { e -> observer.onError(e.toString()) })
    }

    /** Runs [r] on a background thread after [delayMillis]. */
    fun postRunnableOnIoDelayed(delayMillis: Long, r: Runnable) {
        Schedulers.io().createWorker().schedule({ r.run() }, delayMillis, TimeUnit.MILLISECONDS)
    }

    /** Items seen but not yet reported read, by id. */
    val unreadItems: Map<String, FeedItem> = ConcurrentHashMap()

    /** Set while a batch of read items is being sent. */
    val markingAsReadFlag = AtomicBoolean(false)

    /** Adds [item], if given, to the unread items and, unless a batch is on its way, sends them all as read. */
    fun markItemRead(section: Section, item: FeedItem?) {
        // Keyed by item id, so seeing an item again replaces its earlier entry. Items without an
        // id are never queued.
        if (item?.id != null) (unreadItems as MutableMap<String, FeedItem>)[item.id!!] = item
        // Only one batch is sent at a time. While the flag is set, calls only queue their item for
        // a later batch.
        if (unreadItems.isEmpty() || !markingAsReadFlag.compareAndSet(false, true)) return
        // A snapshot: items added after this point wait for the next batch.
        val batch = ArrayList(unreadItems.values)
        val observer = MarkAsReadObserver(batch, section)
        FlapClient.client.markRead(batch.mapNotNull { it.id }, section.sectionId).subscribeOnIo()
                .subscribe({ observer.onResult(it) }, { observer.onError(it.toString()) })
    }

    // Remote files

    /** The file of that name on the server, fetched in the background when it is asked for and no copy is kept yet. */
    fun getRemoteWatchedFile(name: String): RemoteWatchedFile = synchronized(watchedFiles) {
        // One instance per name, guarded by the map's lock. An existing file is fetched again only
        // if its local copy is gone; a new one is fetched as soon as it is made.
        watchedFiles[name]?.also { if (!it.localFile().exists()) it.refresh() }
                ?: RemoteWatchedFile(name).also { watchedFiles[name] = it; it.refresh() }
    }

    /** Watches the file of that name: [observer] hears of each copy loaded. */
    fun watchRemoteFile(name: String, observer: RemoteWatchedFile.Observer): RemoteWatchedFile =
            getRemoteWatchedFile(name).also { it.addObserver(observer) }

    /** Fetches each watched file again; unchanged ones cost a 304. */
    fun refreshWatchedFiles() {
        // The entries are copied under the lock and refreshed outside it, so a refresh never holds
        // watchedFiles.
        synchronized(watchedFiles) { watchedFiles.values.toList() }.forEach { it.refresh() }
    }

    /** The server's strings in the user's locale, by key (dynamicStrings.json). */
    @Volatile
    var dynamicStrings: Map<String, String>? = null

    /** The other locale that strings are looked up under: the language alone, and for Chinese its script's region. */
    fun resolveLocale(lang: String, locale: String): String = when {
        // For example, "fr_CA" becomes "fr".
        lang != "zh" -> lang
        // "zh_HK", or any locale containing "Hant", becomes "zh_TW". Every other Chinese locale,
        // such as "zh_SG", becomes "zh_CN".
        locale == "zh_TW" || locale == "zh_HK" || locale == "zh_MO" || locale.contains("Hant") -> "zh_TW"
        else -> "zh_CN"
    }

    /** Pauses the network, unless the app has come back to the foreground meanwhile. */
    fun pauseNetwork() {
        // Checked at call time, since the app may have come back between scheduling and running.
        if (!AppStateHelper.isForeground) {
            NetworkManager.pauseNetwork()
        }
    }

    /** The trending searches that search suggests (trendingSearches.json). */
    @Volatile
    var trendingSearches: List<String> = emptyList()

    // Users
    private val usersDatabase by lazy(SqLiteOpenHelperProvider(this))

    /** Deletes every row the user has in the users database. */
    fun removeUserCompletely(user: User) {
        val db = usersDatabase.writableDatabase
        // Each of the user's tables is cleared in turn.
        for (table in arrayOf("magazines", "accounts", "sections", "userstate")) {
            UserRowsDeleter(user, table).handle(db, table)
        }
    }

    /** Forgets the signed-in user, removes its data and, given an activity, starts the first launch over. */
    fun logOut(activity: FlipboardActivity?) {
        // The old user is held on to so its rows can be removed after the swap.
        val old = user
        // Without a stored uid, the next start has no signed-in user to restore.
        uidPreferences.edit().remove("uid").apply()
        settingsPreferences.edit().remove("firstLaunch").apply()
        // The new user is in place before removal starts, so nothing is left reading the old one.
        user = DefaultUserProvider()
        // Database deletion runs off the main thread and may finish after logOut returns.
        runInBackground(UserRemovalTask(old))
        // With no activity, only the data is reset, and no screen is started or finished.
        activity?.apply {
            startActivity(FlavorModule.createFirstLaunchIntent(this))
            finish()
        }
    }

    // Accounts
    enum class LoginMessage { SUCCEEDED, FAILED }

    enum class CreateAccountMessage { SUCCEEDED, FAILED_WITH_MESSAGE, FAILED }

    enum class UpdateAccountMessage { SUCCEEDED, FAILED, FAILED_WITH_MESSAGE }

    enum class SectionsAndAccountMessage { FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_LOGGED_IN, FLIPBOARD_ACCOUNT_UPDATED, SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT, RESET_SECTIONS }

    /** Whether a dialog such as "log in again" is waiting to be answered. */
    @Volatile
    var dialogPending = false

    /** Set while the user holds a touch on the screen; item taps and long presses wait until it ends. */
    @JvmField
    var isCurrentTouchHeld = false

    fun clearDialogPending() {
        dialogPending = false
    }

    /**
     * A section's update said that the user's [service] account must sign in again: the resumed
     * screen asks the user to (ReloginDialogAdapter), unless a dialog is already pending.
     */
    fun showReloginDialog(service: String) {
        // The dialog must be built on the main thread.
        runOnMainThread(Runnable {
            val activity = FlipboardActivity.resumedActivity
            // dialogPending is checked and set on the main thread. It stays set until
            // clearDialogPending, so only one relogin dialog shows at a time.
            if (activity != null && !activity.isFinishing && !dialogPending) {
                dialogPending = true
                val dialog = FLAlertDialogFragment()
                // A service without a configured name is shown by its id.
                dialog.title = appContext.getString(R.string.relogin_title, getConfigService(service).name ?: service)
                dialog.setMessageResource(R.string.relogin_message)
                dialog.setPositiveButton(R.string.relogin_sign_in)
                dialog.setNegativeButton(R.string.cancel)
                dialog.listener = ReloginDialogAdapter(service, activity)
                dialog.show(activity, "relogin")
            }
        })
    }

    /** Makes [newUser] the signed-in user and remembers its uid. */
    fun switchUser(newUser: User) {
        user = newUser
        // Each user set as current gets the message observer.
        newUser.addObserver(UserMessageObserver)
        // apply writes asynchronously; the in-memory user changes at once.
        uidPreferences.edit().putString("uid", newUser.uid).apply()
    }

    fun clearFirstLaunch() {
        settingsPreferences.edit().putBoolean("firstLaunch", false).apply()
    }

    fun clearResetPending() {
        resetPending = false
    }

    /** Whether the user has an account with the service [id] names. */
    fun isServiceConfigured(id: String?): Boolean = activeConfigServices.any { it.id == id }

    /** The app was opened from a notification of [type]: that is where the user came from. */
    fun recordNotificationOpened(type: String) {
        activityName = type
    }

    /**
     * The password comes first here but second in the request; the call below maps each by name.
     */
    @Suppress("UNUSED_PARAMETER")
    fun createAccount(password: String, username: String, displayName: String?, image: String?, email: String?, service: String,
                      observer: Observer<FlipboardManager, CreateAccountMessage, Any?>) {
        FlapClient.client.createAccount(username, password, displayName, image, email, service).subscribeOnIo().observeOnMain()
                .subscribe(CreateAccountObserver(observer))
    }

    fun loginFlipboard(username: String, password: String, observer: Observer<Any, LoginMessage, String?>) {
        FlapClient.client.login(username, password).subscribeOnIo().observeOnMain().subscribe(LoginFlipboardRequestObserver(observer))
    }

    /** Signs in the user the server answered an SSO login with; the observer hears when its first sync ends. */
    fun loginSSOComplete(userInfo: UserInfo, observer: Observer<Any, LoginMessage, String?>) {
        // The user becomes current before sync, so the sync runs against it.
        switchUser(User(userInfo.userid).apply {
            setServices(userInfo.myServices, userInfo.myReadLaterServices)
            setMagazines(userInfo.magazines)
        })
        // The observer is registered before sync starts, so it cannot miss the result.
        user.addSuccessObserver(SsoLoginObserver(observer))
        user.sync()
    }

    /** Fetches the user's account again; the observer hears an UpdateAccountMessage. */
    fun updateAccount(observer: Observer<Any, Any, Any?>) {
        FlapClient.client.userInfo().subscribeOnIo().observeOnMain().subscribe(UpdateAccountObserver(observer))
    }

    /** Changes the user's profile on the server and applies the answer. */
    fun updateUserProfile(name: String?, description: String?): rx.Observable<UserInfo> =
            FlapClient.client.updateUserProfile(name, description).subscribeOnIo().doOnNext(UserProfileUpdateAction)

    /**
     * Null until loadApiClients has an answer. fetchApiToken before then sends no client_id.
     */
    private var apiClientId: String? = null

    /** Fetches the API client id, then the API tokens. */
    fun loadApiClients(observer: Flap.TypedResultObserver<Map<String, Any>>?) {
        // The id is stored in doOnNext, before the observer runs. That lets the observer request
        // the token with it.
        typedRequest(FlapClient.client.apiClient().doOnNext { apiClientId = it["client_id"] as String? }, ApiTokenRefreshObserver(observer))
    }

    fun fetchApiToken(observer: Flap.TypedResultObserver<Map<String, Any>>?) {
        typedRequest(FlapClient.client.apiToken(apiClientId), ApiTokenObserver(observer))
    }

    /** Keeps the API tokens with the user's uid. */
    fun refreshAccountTokens() {
        // A null token removes its key, as putString with null does.
        uidPreferences.edit().putString("access_token", accessToken).putString("refresh_token", refreshToken).apply()
    }

    private fun <T> typedRequest(request: rx.Observable<T>, observer: Flap.TypedResultObserver<T>) {
        // Unlike magazineRequest, results arrive on the main thread.
        request.subscribeOnIo().observeOnMain().subscribe({ observer.onResult(it) }, { observer.onError(it.toString()) })
    }

    // UI
    /** One toast per thread, reused. */
    val toast: ThreadLocal<FLToast> = ThreadLocal.withInitial { ToastProvider() }

    val isUseSystemFont: Boolean by lazy(SystemFontCheck)

    fun loadTypeface(assetPath: String): Typeface = Typeface.createFromAsset(appContext.assets, assetPath)

    val normalTypeface: Typeface get() = NormalTypeface
    val mediumTypeface: Typeface get() = MediumTypeface
    val mediumCondensedTypeface: Typeface get() = MediumCondensedTypeface
    val lightTypeface: Typeface get() = LightTypeface
    val normalSerifTypeface: Typeface get() = NormalSerifTypeface
    /**
     * These three may be null, so getTypefaceByName can return null for "bold", "black" and
     * "boldSerif".
     */
    val boldTypeface: Typeface? by lazy(BoldTypefaceProvider)
    val blackTypeface: Typeface? by lazy(BlackTypefaceProvider)
    val boldSerifTypeface: Typeface? by lazy(BoldSerifTypefaceProvider)

    /** What a crash report tells besides the stack: where the user was and the last network requests. */
    class CrashInfo {
        var lastSectionId: String? = null
        var lastItemId: String? = null
        var lastItemSourceUrl: String? = null
        var lastEnteredScreen: String? = null
        val breadcrumbs: MutableList<String> = ArrayList()

        // Synchronized because requests are tracked from several network threads.
        @Synchronized
        fun trackNetworkUrl(url: String) {
            breadcrumbs.add(url)
            // Keeps the last 20 URLs, dropping the oldest first.
            if (breadcrumbs.size > 20) breadcrumbs.removeAt(0)
        }
    }

    /** A content guide edition. */
    class Edition(val locale: String)

    // Remote config, watched files, app state and connectivity
    init {
        /**
         * This init runs after every property above it has been set up, so the handlers it
         * registers can use any of them.
         */
        getConfigBus().events().subscribe(ConfigUpdatedAction)
        AppStateHelper.addObserver(AppStateObserver)
        AppStateHelper.events.filter { it == AppStateHelper.Message.FOREGROUNDED }.subscribe(RefreshWatchedFilesAction)
        /**
         * The receiver is never unregistered and lives as long as the process.
         */
        appContext.registerReceiver(LocaleChangedReceiver(), IntentFilter(Intent.ACTION_LOCALE_CHANGED))
        // The network side begins once the app's start is done.
        post(Runnable {
            // post defers this to a later main-loop turn, after the current start-up work ends.
            NetworkManager.addObserver(NetworkConnectedObserver)
            // The file is fetched now if no copy is kept, and the observer hears each copy loaded.
            watchRemoteFile("dynamicStrings.json", DynamicStringsObserver())
        })
    }
}
