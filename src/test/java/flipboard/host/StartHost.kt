package flipboard.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.Toolbar
import android.webkit.WebView
import android.widget.VideoView
import android.media.MediaPlayer
import android.widget.EditText
import android.widget.TextView
import com.android.internal.view.menu.MenuItemImpl
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import flipboard.stubs.server.FlapServer
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.deliverExplicitBroadcastsOnlyToTheirProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start command (see README): the host's part of running the app. It starts the server
 * stand-in on a free localhost port, points the app's prefs at it, lets Robolectric create the
 * application from the manifest, starts the launcher activity (or the activity named on the
 * command line, with its extras), then runs the given user steps and prints the screen after each.
 *
 * Arguments: [tablet] [pref:key=value]... [activity class] [extra:key=value]... [data:uri] then steps: tap:idName (idName[n]: the nth) or "text",
 * hold:idName or "text", swipe:left|right|up|down, drag:"text"="text", type:idName=text,
 * enter:idName, key:idName, back, menu:idName or "title" (or a menu item's number; else a shown toolbar's item), idle, idle:seconds,
 * home, resume, offline, online, allow, deny (answer the pending permission request), png:file, log:name (turns the app's log of that name on, written to the output),
 * widget (the home screen holds the app's widget; a tap on its item), link:url (the shown web view follows a link).
 * open:activity class?key=value&key=value (starts another screen, as the launcher or a link would).
 * A step finds only a view on screen, in the top window (a shown dialog of the top screen) first; those
 * dialogs' windows are printed after the activity's, and so are the toasts and notifications shown since.
 */
object StartHost {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Robolectric loads Session again in its own class loader: the arguments go over as a property.
        // A first argument "tablet" runs the app on a tablet's screen (sw600dp).
        val tablet = args.firstOrNull() == "tablet"
        // Session splits this back on newlines and drops empty entries, so an argument may not
        // contain a newline, and an empty argument is lost.
        System.setProperty("flipboard.start.args", args.drop(if (tablet) 1 else 0).joinToString("\n"))
        val result = JUnitCore().run(Request.method(Session::class.java, if (tablet) "runOnTablet" else "run"))
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    companion object {
        /**
         * Read once, when Robolectric's class loader loads Session. An unset property gives [""],
         * which the filter turns into an empty list.
         */
        val args: List<String> = System.getProperty("flipboard.start.args", "").split('\n').filter { it.isNotEmpty() }
    }

    private lateinit var controller: ActivityController<Activity>
    private val activity: Activity get() = controller.get()
    /** The screens under the current one, which a finished screen returns to. */
    private val stack = ArrayList<Pair<ActivityController<Activity>, Intent>>()
    private var toastsShown = 0
    private var notificationsShown = 0
    private var answered: Any? = null

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    fun runOnTablet() = run()

    @Test
    fun run() {
        val server = FlapServer()
        val port = server.start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            pointAt(app, server.baseUrl())
            println("server stand-in on port $port")
            // Media plays as on a device: each source opens at once and lasts an hour.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
            // The app's own settings, as the user or a build would set them (ad_override: the ad the ad server answers).
            args.filter { it.startsWith("pref:") }.forEach {
                // limit = 2 lets a value contain '='. An entry without '=' throws when it is
                // destructured.
                val (k, v) = it.removePrefix("pref:").split("=", limit = 2)
                app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().apply {
                    // Only the exact strings "true" and "false" become booleans; numbers stay
                    // strings.
                    if (v == "true" || v == "false") putBoolean(k, v.toBoolean()) else putString(k, v)
                }.commit()
            }
            // The activity is the first argument that is not a pref and that holds a '.' but no
            // ':'. "flipboard.X" qualifies; "back" and "tap:x" do not.
            val named = args.firstOrNull { !it.startsWith("pref:") }?.takeIf { !it.contains(':') && it.contains('.') }
            // The !! throws when the package has no launcher activity.
            val intent = if (named != null) Intent(app, Class.forName(named)) else app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            args.filter { it.startsWith("extra:") }.forEach {
                val (k, v) = it.removePrefix("extra:").split("=", limit = 2)
                putExtra(intent, k, v)
            }
            args.firstOrNull { it.startsWith("data:") }?.let { intent.data = Uri.parse(it.removePrefix("data:")) }
            start(intent)
            // Steps are the remaining arguments, in order. A step spelled exactly like the named
            // activity would also be dropped.
            for (step in args.filter { it != named && !it.startsWith("pref:") && !it.startsWith("extra:") && !it.startsWith("data:") }) {
                println("== $step")
                // A step with no ':' gives the whole step here.
                val arg = step.substringAfter(':')
                when {
                    // Back goes to the top window: a shown dialog, else the activity.
                    step == "back" -> dialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()
                    step == "idle" -> idle(2000)
                    // For example, idle:1.5 waits 1500 ms.
                    step.startsWith("idle:") -> idle((arg.toDouble() * 1000).toLong())
                    step == "home" -> controller.userLeaving().pause().stop()
                    step == "resume" -> controller.restart().resume()
                    step == "offline" || step == "online" -> connect(step == "online")
                    step.startsWith("tap:") -> find(arg).let { v ->
                        val tapped = generateSequence(v) { it.parent as? View }.firstOrNull { it.isClickable }
                        // This is the view on the path that is a direct child of the clickable
                        // one: for a list, its row.
                        val row = generateSequence(v) { it.parent as? View }.firstOrNull { it.parent === tapped }
                        // A list's row takes the tap as the list's item click.
                        if (tapped is AdapterView<*> && row != null) tapped.getPositionForView(row).let { tapped.performItemClick(row, it, tapped.getItemIdAtPosition(it)) }
                        else tapped?.performClick() ?: gesture(v.rootView, center(v), center(v))
                    }
                    step.startsWith("hold:") -> find(arg).let { v ->
                        generateSequence(v) { it.parent as? View }.firstOrNull { it.isLongClickable }?.performLongClick()
                                ?: gesture(v.rootView, center(v), center(v), ViewConfiguration.getLongPressTimeout() + 100L)
                    }
                    step.startsWith("swipe:") -> windows().last().let { root ->
                        val (w, h) = root.width.toFloat() to root.height.toFloat()
                        val (from, to) = when (arg) {
                            "left" -> floatArrayOf(w * .8f, h / 2) to floatArrayOf(w * .2f, h / 2)
                            "right" -> floatArrayOf(w * .2f, h / 2) to floatArrayOf(w * .8f, h / 2)
                            "up" -> floatArrayOf(w / 2, h * .8f) to floatArrayOf(w / 2, h * .2f)
                            else -> floatArrayOf(w / 2, h * .2f) to floatArrayOf(w / 2, h * .8f)
                        }
                        gesture(root, from, to)
                    }
                    step.startsWith("drag:") -> {
                        // Each side is looked up as quoted text, then climbed to the
                        // RecyclerView's direct child. first throws if the text is not inside a
                        // RecyclerView.
                        val (row, target) = arg.split("=", limit = 2).map { text ->
                            generateSequence(find("\"${text.removeSurrounding("\"")}\"")) { it.parent as? View }.first { it.parent is RecyclerView }
                        }
                        val list = row.parent as RecyclerView
                        val at = IntArray(2).also { list.getLocationInWindow(it) }
                        // A row with a handle (a view with a touch listener) is dragged by it, any other after a long press.
                        val handle = shown(row).firstOrNull { shadowOf(it).onTouchListener != null }
                        // The real RecyclerView takes the press and offers each move to its item touch
                        // listeners (the ItemTouchHelper); the stand-in takes no press, so the moves go there.
                        gesture(row.rootView, center(handle ?: row), center(target), if (handle == null) ViewConfiguration.getLongPressTimeout() + 100L else 0) {
                            // The events are in window coordinates; the list expects its own.
                            // offsetLocation changes the event in place.
                            it.offsetLocation(-at[0].toFloat(), -at[1].toFloat())
                            list.onInterceptTouchEvent(it)
                        }
                    }
                    step.startsWith("type:") -> {
                        val (id, text) = step.removePrefix("type:").split("=", limit = 2)
                        (find(id) as TextView).text = text
                    }
                    // Action code 0 is EditorInfo.IME_ACTION_UNSPECIFIED.
                    step.startsWith("enter:") -> (find(step.removePrefix("enter:")) as TextView).onEditorAction(0)
                    step.startsWith("key:") -> find(step.removePrefix("key:")).let {
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                    step.startsWith("menu:") -> menu(arg)
                    step == "allow" || step == "deny" -> answer(step == "allow")
                    step.startsWith("png:") -> png(File(step.removePrefix("png:")))
                    step.startsWith("log:") -> {
                        flipboard.util.Log.getLog(arg).enabled = true
                        // The app's log lines then appear in the printed output.
                        ShadowLog.stream = System.out
                    }
                    step == "widget" -> tapWidget()
                    step.startsWith("link:") -> followLink(step.removePrefix("link:"))
                    step.startsWith("open:") -> {
                        // The added "?" makes the split give at least two parts even with no
                        // query. For example, "a.B?x=1" becomes ["a.B", "x=1", ""]. Anything after
                        // a second "?" lands in the dropped third part.
                        val (name, query) = (step.removePrefix("open:") + "?").split("?", limit = 3)
                        val next = Intent(activity, Class.forName(name))
                        query.split("&").filter { it.contains('=') }.forEach { putExtra(next, it.substringBefore('='), it.substringAfter('=')) }
                        start(next)
                        // start has already idled and printed (or followed), so the shared idle
                        // and print after the when is skipped.
                        continue
                    }
                    else -> println("unknown step $step")
                }
                idle(300)
                // follow and returnFromFinished print the screen they move to, so the screen is
                // printed once.
                if (!follow() && !returnFromFinished()) print()
            }
        } finally {
            // The server stops even when a step throws.
            server.stop()
        }
    }

    /** The host writes the prefs that point the app at the server stand-in. */
    private fun pointAt(context: Context, baseUrl: String) {
        // commit writes synchronously, so the prefs are in place before the app reads them.
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", baseUrl).putString("adserver_baseurl", baseUrl).commit()
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        println("start ${cls.name}")
        if (deliverToOpen(intent)) return
        val under = if (this::controller.isInitialized) controller else null
        // The stack entry pairs the screen under with the intent that starts the one above it.
        // returnFromFinished hands that intent back as the request. A finishing screen is not
        // kept, so it is never returned to.
        if (under != null && !activity.isFinishing) stack.add(controller to intent)
        // The old screen pauses before the new one is created, and stops only after it resumes, in
        // a device's order.
        under?.let { pause(it) }
        // A screen that finishes in onCreate goes no further, as on a device.
        controller = Robolectric.buildActivity(cls, intent).create()
        // A screen that finished in onCreate is only created.
        if (!activity.isFinishing) controller.start().postCreate(null).resume().visible().topActivityResumed(true)
        // The screen under it is covered: stopped, and destroyed if it finished.
        under?.let { leave(it) }
        idle(300)
        // This may recurse: a screen that starts another while being created or resumed is
        // followed from here.
        if (!follow() && !returnFromFinished()) print()
    }

    private fun stage(c: ActivityController<Activity>) = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(c.get())

    private fun pause(c: ActivityController<Activity>) {
        // Only a resumed screen is paused, so a paused or stopped one is not paused again.
        if (stage(c) == Stage.RESUMED) c.pause()
    }

    /** A screen that no longer shows is paused and stopped, and destroyed once finished, as on a device. */
    private fun leave(c: ActivityController<Activity>) {
        if (c.get().isDestroyed) return
        pause(c)
        if (stage(c) in setOf(Stage.PAUSED, Stage.STARTED, Stage.RESTARTED)) c.stop()
        if (c.get().isFinishing) c.destroy()
    }

    /** A screen that shows again is restarted, handed what it gets on the way ([deliver]: a result or a new intent), and resumed. */
    private fun bringBack(c: ActivityController<Activity>, deliver: () -> Unit) {
        // A paused screen skips restart and is only resumed.
        if (stage(c) == Stage.STOPPED) c.restart()
        deliver()
        if (stage(c) != Stage.RESUMED) c.resume().topActivityResumed(true)
    }

    /**
     * An intent for a singleTop screen that is on top, or that is open under others with
     * FLAG_ACTIVITY_CLEAR_TOP, goes to that screen's onNewIntent, as on a device; the screens above it finish.
     */
    private fun deliverToOpen(intent: Intent): Boolean {
        if (!this::controller.isInitialized) return false
        val app = RuntimeEnvironment.getApplication()
        // getActivityInfo throws NameNotFoundException for an activity the manifest does not
        // declare.
        val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 ||
                app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        val open = (stack.map { it.first } + controller).filter { !it.get().isFinishing }
        // Without CLEAR_TOP only the current screen can take the intent. With it, the topmost open
        // screen of that class anywhere in the stack can.
        val target = (if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) open else open.takeLast(1))
                .lastOrNull { it.get().javaClass.name == intent.component!!.className }
        if (!singleTop || target == null) return false
        // These are the screens above the target, bottom to top. When the target is the current
        // screen, both parts are empty, because the target is not in the stack and controller
        // minus target is nothing.
        val above = stack.map { it.first }.dropWhile { it !== target }.drop(1) + controller - target
        above.forEach { it.get().finish() }
        pause(controller)
        // Cuts the stack from the target's entry onward, as the target becomes current. When the
        // target is the current screen, the index is -1 and the stack stays as it is.
        stack.indexOfFirst { it.first === target }.takeIf { it >= 0 }?.let { stack.subList(it, stack.size).clear() }
        controller = target
        // The target is restarted, handed the intent and resumed before the screens above it are
        // stopped.
        bringBack(target) { target.newIntent(intent) }
        // Topmost first, so each screen is stopped or destroyed before the one under it.
        above.asReversed().forEach { leave(it) }
        println("to ${target.get().javaClass.name}: its new intent")
        idle(300)
        if (!follow() && !returnFromFinished()) print()
        return true
    }

    /** Extras are strings, but true and false are booleans. */
    private fun putExtra(intent: Intent, key: String, value: String) {
        if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
    }

    /** Changes the connectivity the app sees and sends the broadcast it listens for. */
    @Suppress("DEPRECATION")
    private fun connect(online: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val state = if (online) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // The arguments are state, type, subtype, available, connected.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, online))
        // Sent after the state changes, so receivers that read the manager see the new state.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** A finger pressed at [from] (held [holdMs]), moved to [to] and lifted; [moves] takes the moves and the lift. */
    private fun gesture(root: View, from: FloatArray, to: FloatArray, holdMs: Long = 0, moves: (MotionEvent) -> Unit = { root.dispatchTouchEvent(it) }) {
        // All events share one down time, as one gesture does.
        val downTime = SystemClock.uptimeMillis()
        fun event(action: Int, f: Float) = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f, 0)
        // The press always goes to the root, even when moves goes elsewhere.
        root.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0f))
        idle(holdMs)
        for (i in 1..10) {
            // About one frame between moves on the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            moves(event(MotionEvent.ACTION_MOVE, i / 10f))
        }
        moves(event(MotionEvent.ACTION_UP, 1f))
    }

    private fun center(v: View): FloatArray {
        // Window coordinates, as the root's dispatch expects.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return floatArrayOf(at[0] + v.width / 2f, at[1] + v.height / 2f)
    }

    /** Goes on to the activity that the current one started, as the device would. */
    private fun follow(): Boolean {
        // The recorded start is taken off the list, so each start is followed once.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        // A chooser shows its title and what it would send.
        val sent = next.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.let { " \"${next.getCharSequenceExtra(Intent.EXTRA_TITLE)}\" ${it.action} \"${it.getStringExtra(Intent.EXTRA_TEXT)}\"" } ?: ""
        // An intent without a component (a chooser or a URL to view) is only printed, and the
        // current screen stays.
        if (next.component != null) start(next) else println("started ${next.action} ${next.data}$sent")
        return next.component != null
    }

    /** Goes back to the screen under a finished one, handing it the finished one's result. */
    private fun returnFromFinished(): Boolean {
        // A finished screen with nothing under it stays, printed as "(finishing)".
        if (!activity.isFinishing || stack.isEmpty()) return false
        val finished = shadowOf(activity)
        val top = controller
        val (previous, intent) = stack.removeAt(stack.size - 1)
        println("back to ${previous.get().javaClass.name}")
        pause(top)
        controller = previous
        bringBack(previous) {
            // A screen that was started without asking for a result gets none.
            try { shadowOf(activity).receiveResult(intent, finished.resultCode, finished.resultIntent) } catch (e: RuntimeException) {}
        }
        // The finished screen is paused before the previous one comes back, then stopped and
        // destroyed after.
        leave(top)
        idle(300)
        print()
        return true
    }

    /**
     * The home screen's part: it holds the app's medium widget, and the user taps the item it shows
     * once it shows one. As on a device, each provider gets only the broadcasts that name it.
     */
    private fun tapWidget() {
        val app = RuntimeEnvironment.getApplication()
        deliverExplicitBroadcastsOnlyToTheirProvider(app)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(FlipboardWidgetMedium::class.java, app.resources.getIdentifier("widget_loading_medium", "layout", app.packageName))
        val itemId = app.resources.getIdentifier("widget_item", "id", app.packageName)
        // Waits up to 10 s of real time, polling every 100 ms.
        val end = System.currentTimeMillis() + 10000
        while (widgets.getViewFor(id).findViewById<View>(itemId) == null && System.currentTimeMillis() < end) idle(100)
        val item = widgets.getViewFor(id).findViewById<View>(itemId) ?: return println("the widget shows no item")
        println("widget shows \"${item.findViewById<TextView>(app.resources.getIdentifier("widget_item_title", "id", app.packageName)).text}\"")
        item.performClick()
    }

    /** The activity's own menu item, else a visible item of a shown toolbar's menu, chosen as a tap in its overflow would. */
    private fun menu(name: String) {
        val id = if (name.startsWith("\"")) 0 else id(name)
        // The activity's options menu comes first.
        if (id != 0 && shadowOf(activity).optionsMenu?.findItem(id) != null) return run { shadowOf(activity).clickMenuItem(id) }
        // Toolbars are searched top window first.
        val item = windows().asReversed().asSequence().flatMap { shown(it).filterIsInstance<Toolbar>() }.flatMap { t -> (0 until t.menu.size()).map { t.menu.getItem(it) } }
                .firstOrNull { it.isVisible && (if (id != 0) it.itemId == id else it.title.toString() == name.removeSurrounding("\"")) }
        if (item != null) (item as MenuItemImpl).invoke() else if (id != 0) shadowOf(activity).clickMenuItem(id) else println("no menu item $name on screen")
    }

    /** The system's permission dialog: answers the top screen's pending request, granted or denied. */
    private fun answer(allow: Boolean) {
        // An identity check, so the same request is answered once even though
        // lastRequestedPermission keeps returning it.
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return println("no permission request")
        answered = request
        // Granted before the callback, so a permission check inside it sees the grant.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    /** The web view's part: the shown web view follows a link to [url], as when the user taps it on the page. */
    private fun followLink(url: String) {
        // Depth first; the first web view in child order wins.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
        val webView = find(activity.window.decorView) ?: return println("no web view on screen")
        // A true from the client means the app handled the link, and nothing loads.
        if (webView.webViewClient.shouldOverrideUrlLoading(webView, url)) println("the app took the link") else webView.loadUrl(url)
    }

    /** Waits [ms] in real time while the main looper's clock moves as much, running what falls due, as a device would. */
    private fun idle(ms: Long) {
        val start = System.currentTimeMillis()
        var done = 0L
        while (done < ms) {
            // At most 50 ms per sleep, so due work runs in steps close to real time.
            Thread.sleep(minOf(50, ms - done))
            // Capped at ms, so the looper's clock never moves further than asked. For example, 120
            // ms advances by about 50, 50, then 20.
            val now = minOf(System.currentTimeMillis() - start, ms)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done))
            done = now
        }
        // Runs what is due at the final clock time.
        shadowOf(Looper.getMainLooper()).idle()
        prepareVideos()
    }

    /**
     * Each view is prepared at most once.
     */
    private val preparedVideos = HashSet<VideoView>()

    /**
     * The device's part for a shown video view with a URI: it prepares the video once, which lasts an
     * hour as media does here, and reports its size (640×360, as the seed's videos are).
     */
    private fun prepareVideos() {
        // Before the first screen there are no windows.
        if (!this::controller.isInitialized) return
        windows().flatMap { shown(it).filterIsInstance<VideoView>().toList() }.filter { shadowOf(it).videoURIString != null && preparedVideos.add(it) }.forEach { video ->
            shadowOf(video).setDuration(3_600_000)
            val player = MediaPlayer()
            ReflectionHelpers.setField(shadowOf(player), "videoWidth", 640)
            ReflectionHelpers.setField(shadowOf(player), "videoHeight", 360)
            shadowOf(video).onPreparedListener?.onPrepared(player)
            // Runs what the listener posted before the next video.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A number is used as the id itself. Otherwise the app's ids are tried, then android's; 0
     * means none.
     */
    private fun id(name: String): Int = name.toIntOrNull() ?: activity.resources.getIdentifier(name, "id", activity.packageName)
            .takeIf { it != 0 } ?: activity.resources.getIdentifier(name, "id", "android")

    /** The activity's window, then its shown dialogs' windows, the top one last. */
    private fun windows(): List<View> = listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }

    /** The shown dialogs of the top screen: the others are in covered windows. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity } }

    /**
     * A view that is not on screen hides its whole subtree; its children are not visited.
     */
    private fun shown(v: View): Sequence<View> = if (!onScreen(v)) emptySequence() else
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { shown(g.getChildAt(it)) } } ?: emptySequence())

    /** The shown view with the id name (the nth of them with [n]), or with the text (in quotes, or a name no id has), in the top window first. */
    private fun find(name: String): View {
        // "list[2]" is the second view with id list, counting from 1, in the first window that has
        // any. "[0]" finds nothing and throws.
        val nth = Regex("""(.*)\[(\d+)]$""").matchEntire(name)?.groupValues
        if (nth != null) return windows().asReversed().asSequence().map { root -> shown(root).filter { it.id == id(nth[1]) }.toList() }
                .firstOrNull { it.isNotEmpty() }?.getOrNull(nth[2].toInt() - 1) ?: throw IllegalArgumentException("no view $name on screen")
        val text = name.removeSurrounding("\"")
        // A quoted name, or a name no id has (id 0), is matched as text.
        val id = if (text != name) 0 else id(name)
        return windows().asReversed().firstNotNullOfOrNull { root ->
            if (id != 0) shown(root).firstOrNull { it.id == id }
            // The last one drawn is on top.
            else shown(root).lastOrNull { (it as? TextView)?.text?.toString() == text || it.contentDescription?.toString() == text }
        } ?: throw IllegalArgumentException("no view $name on screen")
    }

    private fun print() {
        println("screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        dump(activity.window.decorView, 1)
        dialogs().forEach {
            println("dialog: ${it.javaClass.name}")
            dump(it.window!!.decorView, 1)
        }
        val app = RuntimeEnvironment.getApplication()
        val toasts = shadowOf(app).shownToasts
        // A toast without a TextView view prints the text its shadow holds.
        toasts.drop(toastsShown).forEach { println("toast: \"${(it.view as? TextView)?.text ?: ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}\"") }
        toastsShown = toasts.size
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.drop(notificationsShown).forEach {
            println("notification: \"${it.extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\"")
        }
        notificationsShown = notifications.size
    }

    /** Shown and on the screen (not clipped away, as the pages beside the current one are); the host lays out no web page, so a web view has no size. */
    private fun onScreen(v: View) = v.visibility == View.VISIBLE && (v.getGlobalVisibleRect(Rect()) || v is WebView)

    private fun dump(v: View, depth: Int) {
        if (!onScreen(v)) return
        val text = (v as? TextView)?.text?.toString()?.let { " \"$it\"" } ?: (v as? EditText)?.hint?.let { " hint \"$it\"" }
                ?: (v as? flipboard.gui.FLTextIntf)?.getText()?.let { " \"$it\"" } ?: (v as? WebView)?.let { " web: ${it.url ?: "none"}" }
                ?: (v as? VideoView)?.let { " video: ${shadowOf(it).videoURIString ?: "none"}" + if (it.isPlaying) " playing" else "" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + idName(v.id) + text + if ((v as? Checkable)?.isChecked == true) " (checked)" else "")
        // A toolbar's menu: its visible items, in its overflow.
        if (v is Toolbar && (0 until v.childCount).any { v.getChildAt(it) is android.widget.ActionMenuView }) (0 until v.menu.size()).map { v.menu.getItem(it) }
                .filter { it.isVisible }.forEach { println("  ".repeat(depth + 1) + "menu: \"${it.title}\"" + idName(it.itemId)) }
        // A list's rows in the order they show.
        if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) }.let { c -> if (v is RecyclerView) c.sortedWith(compareBy({ it.top }, { it.left })) else c }
                .forEach { dump(it, depth + 1) }
    }

    /** " #name" of a resource id (generated ids have none). */
    private fun idName(id: Int) = if (id ushr 24 !in 1..0x7f) "" else try { " #" + activity.resources.getResourceEntryName(id) } catch (e: Exception) { "" }

    private fun png(file: File) {
        val root = activity.window.decorView
        // At least 1×1: createBitmap throws on a zero width or height, as before layout.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless; the quality is ignored.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
