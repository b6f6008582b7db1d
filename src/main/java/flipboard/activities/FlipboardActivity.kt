package flipboard.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.support.v7.app.AppCompatActivity
import com.flipboard.bottomsheet.BottomSheetLayout
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.RxLifecycle
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.service.DialogHandler
import flipboard.gui.FLToast
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Callback
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.Log
import flipboard.util.bindActivity
import java.util.concurrent.atomic.AtomicInteger
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/**
 * The base of the app's activities. Its [lifecycleProvider] ends subscriptions with the activity.
 */
open class FlipboardActivity : AppCompatActivity() {
    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /**
     * A BehaviorSubject replays the last event, so isActive and late subscribers see the current
     * state. Its value is null before onCreate.
     */
    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()

    val lifecycleProvider: LifecycleProvider<ActivityEvent> = object : LifecycleProvider<ActivityEvent> {
        override fun lifecycle(): Observable<ActivityEvent> = lifecycleSubject.asObservable()

        override fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> =
                RxLifecycle.bindUntilEvent(lifecycleSubject, event)

        // Ends a subscription at the opposite event: made in onCreate it ends at DESTROY, in
        // onStart at STOP, in onResume at PAUSE.
        override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindActivity(lifecycleSubject)
    }

    /** Keeps a value in the activity's intent, for whatever reads its extras later. */
    fun putString(key: String, value: String?) {
        intent.putExtra(key, value)
    }

    /** Whether the screen is between onResume and onPause. */
    @JvmField
    var resumed = false

    /** The screen's please-wait dialog. */
    val dialogHandler: DialogHandler by lazy { DialogHandler(this) }

    /** Shows the dialog that [builder] makes, unless the screen is closing. */
    fun showAlertDialog(builder: AlertDialog.Builder): AlertDialog? = if (isFinishing) null else builder.show()

    /** The screen's name in usage events; null for screens that have none. */
    open fun getPageName(): String? = null

    /** Lets the screen turn with the device; a screen that plays video picks its own turning. */
    open fun setLandscapeOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    /** The overflow menu's view while one is open over the screen; none here. */
    open fun getOverflowView(): View? = null

    /** The screen's name as usage events' nav_from give it. */
    fun navFrom(): String? = getPageName()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the decrement in onDestroy; activeActivityCount reads it.
        activeActivities.incrementAndGet()
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        AppStateHelper.onActivityStarted(this)
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        resumedActivity = this
        lifecycleSubject.onNext(ActivityEvent.RESUME)
        // Runs only on a screen of the class it waits for. It is cleared before the call, so it
        // runs once, and it runs before runPendingAction.
        pendingCallback?.takeIf { it.first.isInstance(this) }?.let { pendingCallback = null; it.second.call(this) }
        runPendingAction()
    }

    /** Runs what the screen left to do once it is resumed (after a result came back); each time it resumes. */
    open fun runPendingAction() {}

    /** The screen lays itself out under the status bar; [FlipboardManager.addToolbarPadding] keeps its top clear. */
    fun setupWindow() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /** Whether a swipe from the left edge may close the screen. */
    var swipeBackEnabled = true

    /** The sheet that slides up over the screen's content, laid over it the first time it is asked for. */
    val bottomSheetLayout: BottomSheetLayout by lazy {
        // Added over the whole content through addContentView, the first time it is asked for.
        BottomSheetLayout(this).also { addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    /** Answers a back press: true when it handled it. */
    fun interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    private var onBackPressedListener: OnBackPressedListener? = null
    private val onBackPressedListeners = ArrayList<OnBackPressedListener>()

    /** The screen's own answer to back, asked after the added listeners. */
    fun setOnBackPressedListener(listener: OnBackPressedListener?) {
        onBackPressedListener = listener
    }

    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        onBackPressedListeners.add(listener)
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        onBackPressedListeners.remove(listener)
    }

    override fun onBackPressed() {
        // Asks a copy, so listeners may remove themselves while being asked. The first to return
        // true stops the rest and the screen's own listener.
        if (onBackPressedListeners.toList().any { it.onBackPressed() }) return
        if (onBackPressedListener?.onBackPressed() == true) return
        super.onBackPressed()
    }

    /** Back, as the toolbar's up button gives it. */
    open fun handleBackPressed() {
        onBackPressed()
    }

    /** The section the screen shows, if any. */
    open fun getCurrentSection(): Section? = null

    /** The items the screen shows. */
    open fun getFeedItems(): List<FeedItem> = emptyList()

    /** Shows the item that [find] finds in [section]; when it isn't there yet, fetches the section and shows it then, or finishes. */
    fun showItemOnceFetched(section: Section, find: (Section) -> FeedItem?, show: (FeedItem) -> Unit) {
        // show returns Unit, so this returns from the method once the item is found.
        find(section)?.let { return show(it) }
        // Subscribes before fetchNew, so this fetch's end is not missed. An exception also ends
        // the wait; then the item is looked for again and the screen finishes if it is not there.
        section.itemEventBus.observe(Section.SectionItemMessage.FETCH_ENDED, Section.SectionItemMessage.EXCEPTION).first()
                .observeOnMain().bindActivity(this).subscribe(object : ObserverAdapter<Section.SectionItemEvent>() {
                    override fun onNext(t: Section.SectionItemEvent) {
                        find(section)?.let(show) ?: finish()
                    }
                })
        section.fetchNew()
    }

    override fun onPause() {
        resumed = false
        // Cleared only when still this screen, since another may already hold the slot.
        if (resumedActivity === this) resumedActivity = null
        // PAUSE, STOP and DESTROY are sent before the super call (CREATE, START and RESUME after
        // it), so bound subscriptions end before the framework tears the screen down.
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        super.onStop()
        AppStateHelper.onActivityStopped(this)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        super.onDestroy()
        activeActivities.decrementAndGet()
    }

    /** Whether the activity is started, so that fragment transactions may run. */
    val isActive: Boolean
        get() = lifecycleSubject.value.let { it == ActivityEvent.START || it == ActivityEvent.RESUME || it == ActivityEvent.PAUSE }

    /** The view that holds the screen's content. */
    val contentView: android.view.ViewGroup
        get() = findViewById(android.R.id.content)

    /** A toast with an icon beside its text. */
    fun statusToast(): FLToast = FLToast(this)

    /** The layout that shows sheets over the content, added to it when first used. */
    val bottomSheet: com.flipboard.bottomsheet.BottomSheetLayout by lazy {
        com.flipboard.bottomsheet.BottomSheetLayout(this).also { contentView.addView(it) }
    }

    /** Hides the sheet shown over the content, if any. */
    fun hideSheet() {
        bottomSheet.dismissSheet()
    }

    /** Hears the result of a screen started by [startActivityForResult] with it. */
    interface ActivityResultListener {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }

    private val resultListeners = HashMap<Int, ActivityResultListener>()

    /** Starts [intent]'s screen; its result under [requestCode] goes to [listener]. */
    fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        // A listener replaces any earlier one under the same code. It is removed when its result
        // comes, so it hears one result.
        resultListeners[requestCode] = listener
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result with no listener under its code only goes to super.
        resultListeners.remove(requestCode)?.onActivityResult(resultCode, data)
    }

    private val permissionResults = PublishSubject.create<android.util.Pair<String, Boolean>>()

    /** Whether [permission] is granted, asking the user first when it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        // Nothing is asked until subscription, and each subscription asks again. The request goes
        // out after subscribing, so the answer from the PublishSubject is not missed. first() ends
        // after this permission's answer.
        return permissionResults.filter { it.first == permission }.map { it.second }.first()
                .doOnSubscribe { requestPermissions(arrayOf(permission), PERMISSION_REQUEST_CODE) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                // grantResults may be shorter than permissions (empty when the request is
                // interrupted); a missing entry counts as denied.
                permissionResults.onNext(android.util.Pair(permissions[i], grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
            }
        }
    }

    companion object {
        @JvmField
        val log: Log = Log.getLog("activities")

        private val activeActivities = AtomicInteger()

        /** The screen between onResume and onPause, if any. */
        @JvmStatic
        var resumedActivity: FlipboardActivity? = null
            private set

        private var pendingCallback: Pair<Class<out FlipboardActivity>, Callback<FlipboardActivity>>? = null

        /** Runs [callback] on the [activityClass] screen: the resumed one, or the next to resume (the one a result returns to). */
        @JvmStatic
        fun startActivityWithCallback(activityClass: Class<out FlipboardActivity>, callback: Callback<FlipboardActivity>) {
            val activity = resumedActivity
            // Only one callback waits: a new one replaces any earlier one still pending.
            if (activityClass.isInstance(activity)) callback.call(activity!!) else pendingCallback = activityClass to callback
        }

        /** The app's activities made and not yet destroyed. */
        @JvmStatic
        fun activeActivityCount(): Int = activeActivities.get()
        /**
         * Must differ from the request codes the screens pass to startActivityForResult, or those
         * results would be read as permission answers.
         */
        private const val PERMISSION_REQUEST_CODE = 7301

        @JvmStatic
        fun logException(t: Throwable) {
            Log.mainLog.errorException(t)
        }
    }
}
