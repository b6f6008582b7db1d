package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager
import flipboard.service.TrendingSearchesAction

/**
 * Notes the screen the user last entered, for crash reports, and starts the work that waits for
 * the first screen.
 */
internal class LifeCycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        // Set on every resume, so it names the screen in front when a crash occurs, not the one
        // created last.
        FlipboardManager.instance.crashInfo.lastEnteredScreen = activity.javaClass.simpleName
    }

    /**
     * Lifecycle callbacks come on the main thread, so this flag needs no lock; it makes the work
     * run once for this instance.
     */
    private var started = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The first screen of the process loads the trending searches and the API clients: by
        // now the server's address is in the prefs.
        if (!started) {
            started = true
            TrendingSearchesAction.call()
        }
    }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
