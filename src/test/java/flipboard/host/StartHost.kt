package flipboard.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.stubs.server.FlapServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start command (see README): the host's part of running the app. It starts the server
 * stand-in on a free localhost port, points the app's prefs at it, lets Robolectric create the
 * application from the manifest, starts the launcher activity (or the activity named on the
 * command line, with its extras), then runs the given user steps and prints the screen after each.
 *
 * Arguments: [tablet] [activity class] [extra:key=value]... then steps: tap:idName, type:idName=text,
 * enter:idName, key:idName, back, menu:idName (or a menu item's number), idle, png:file,
 * open:activity class?key=value&key=value (starts another screen, as the launcher or a link would).
 */
object StartHost {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // Robolectric loads Session again in its own class loader: the arguments go over as a property.
        // A first argument "tablet" runs the app on a tablet (the sw600dp qualifier).
        val tablet = args.firstOrNull() == "tablet"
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
        val args: List<String> = System.getProperty("flipboard.start.args", "").split('\n').filter { it.isNotEmpty() }
    }

    private lateinit var activity: Activity
    /** The screens under the current one, which a finished screen returns to. */
    private val stack = ArrayList<Pair<Activity, Intent>>()

    @Test
    @Config(qualifiers = "sw600dp")
    fun runOnTablet() = run()

    @Test
    fun run() {
        val server = FlapServer()
        val port = server.start(0)
        try {
            val app = RuntimeEnvironment.getApplication()
            pointAt(app, server.baseUrl())
            println("server stand-in on port $port")
            val named = args.firstOrNull()?.takeIf { !it.contains(':') && it != "back" && it != "idle" }
            val intent = if (named != null) Intent(app, Class.forName(named)) else app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            args.filter { it.startsWith("extra:") }.forEach {
                val (k, v) = it.removePrefix("extra:").split("=", limit = 2)
                intent.putExtra(k, v)
            }
            start(intent)
            for (step in args.drop(if (named != null) 1 else 0).filter { !it.startsWith("extra:") }) {
                println("== $step")
                when {
                    step == "back" -> activity.onBackPressed()
                    step == "idle" -> idle(2000)
                    step.startsWith("tap:") -> view(step.removePrefix("tap:")).performClick()
                    step.startsWith("type:") -> {
                        val (id, text) = step.removePrefix("type:").split("=", limit = 2)
                        (view(id) as TextView).text = text
                    }
                    step.startsWith("enter:") -> (view(step.removePrefix("enter:")) as TextView).onEditorAction(0)
                    step.startsWith("key:") -> view(step.removePrefix("key:")).let {
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                        it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                    }
                    step.startsWith("menu:") -> shadowOf(activity).clickMenuItem(id(step.removePrefix("menu:")))
                    step.startsWith("png:") -> png(File(step.removePrefix("png:")))
                    step.startsWith("open:") -> {
                        val (name, query) = (step.removePrefix("open:") + "?").split("?", limit = 3)
                        val next = Intent(activity, Class.forName(name))
                        query.split("&").filter { it.contains('=') }.forEach { next.putExtra(it.substringBefore('='), it.substringAfter('=')) }
                        start(next)
                        continue
                    }
                    else -> println("unknown step $step")
                }
                idle(300)
                if (!follow() && !returnFromFinished()) print()
            }
        } finally {
            server.stop()
        }
    }

    /** The host writes the prefs that point the app at the server stand-in. */
    private fun pointAt(context: Context, baseUrl: String) {
        context.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", baseUrl).putString("adserver_baseurl", baseUrl).commit()
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        println("start ${cls.name}")
        if (this::activity.isInitialized && !activity.isFinishing) stack.add(activity to intent)
        activity = Robolectric.buildActivity(cls, intent).setup().get()
        idle(300)
        if (!follow()) print()
    }

    /** Goes on to the activity that the current one started, as the device would. */
    private fun follow(): Boolean {
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return false
        if (next.component != null) start(next) else println("started ${next.action} ${next.data}")
        return next.component != null
    }

    /** Goes back to the screen under a finished one, handing it the finished one's result. */
    private fun returnFromFinished(): Boolean {
        if (!activity.isFinishing || stack.isEmpty()) return false
        val finished = shadowOf(activity)
        val (previous, intent) = stack.removeAt(stack.size - 1)
        println("back to ${previous.javaClass.name}")
        activity = previous
        // A screen that was started without asking for a result gets none.
        try { shadowOf(previous).receiveResult(intent, finished.resultCode, finished.resultIntent) } catch (e: RuntimeException) {}
        idle(300)
        print()
        return true
    }

    /** Lets background work finish, then runs what it posted to the main thread. */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun id(name: String): Int = name.toIntOrNull() ?: activity.resources.getIdentifier(name, "id", activity.packageName)

    private fun view(name: String): View = activity.window.decorView.findViewById(id(name))
            ?: throw IllegalArgumentException("no view $name on screen")

    private fun print() {
        println("screen: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
        dump(activity.window.decorView, 1)
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val idName = if (v.id > 0) try { activity.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""
        val text = (v as? TextView)?.text?.toString()?.let { " \"$it\"" } ?: (v as? EditText)?.hint?.let { " hint \"$it\"" }
                ?: (v as? flipboard.gui.FLTextIntf)?.getText()?.let { " \"$it\"" } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (if (idName.isEmpty()) "" else " #$idName") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private fun png(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
