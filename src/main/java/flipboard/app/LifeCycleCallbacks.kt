package flipboard.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import flipboard.service.FlipboardManager

/**
 * Notes the screen the user last entered, for crash reports.
 */
internal class LifeCycleCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        FlipboardManager.instance.crashInfo.lastEnteredScreen = activity.javaClass.simpleName
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
