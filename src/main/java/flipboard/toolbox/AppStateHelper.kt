package flipboard.toolbox

import android.app.Activity
import android.app.ActivityManager
import android.os.Handler
import android.os.Looper
import rx.subjects.PublishSubject

object AppStateHelper {
    enum class Message { BACKGROUNDED, FOREGROUNDED }

    /**
     * Whether this process is the one the user is looking at.
     */
    @JvmStatic
    fun isInForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        // Fills info with the state of this process.
        ActivityManager.getMyMemoryState(info)
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /** How long after its last activity stops the app counts as gone to the background. */
    const val BACKGROUND_DELAY_MILLIS = 500L

    /**
     * The proxy notifies in this object's name, so observers get AppStateHelper as the sender.
     */
    private val proxy = Observable.Proxy<Any?, Message?, Activity?>(this)
    private val subject = PublishSubject.create<Message>().toSerialized()
    private val handler = Handler(Looper.getMainLooper())
    private var startedActivities = 0

    /** Whether one of the app's activities is on screen (or left it less than [BACKGROUND_DELAY_MILLIS] ago). */
    @Volatile
    var isForeground = false
        private set

    /** Each BACKGROUNDED and FOREGROUNDED, after the observers have heard it. */
    val events: rx.Observable<Message> = subject.asObservable()

    /** Observers hear each change with the activity that caused it; one added again is not told twice. */
    fun addObserver(observer: Observer<Any?, Message?, Activity?>) {
        // Removing first keeps at most one entry per observer.
        proxy.removeObserver(observer)
        proxy.addObserver(observer)
    }

    fun removeObserver(observer: Observer<Any?, Message?, Activity?>) {
        proxy.removeObserver(observer)
    }

    /** Called on the main thread when one of the app's activities starts. */
    fun onActivityStarted(activity: Activity) {
        // Counts started activities; FOREGROUNDED goes out only on the change from background, so
        // opening a second activity sends nothing.
        startedActivities++
        if (!isForeground) {
            isForeground = true
            send(Message.FOREGROUNDED, activity)
        }
    }

    /**
     * Called on the main thread when one of the app's activities stops. The app counts as in the
     * background only when no other activity has started shortly after, so that moving from one
     * screen to the next, or finishing the last one, is seen whole.
     */
    fun onActivityStopped(activity: Activity) {
        startedActivities--
        if (startedActivities == 0) {
            // Checked again after the delay: a start in between raises the count, and isForeground
            // blocks a second BACKGROUNDED from another queued check.
            handler.postDelayed({
                if (startedActivities == 0 && isForeground) {
                    isForeground = false
                    send(Message.BACKGROUNDED, activity)
                }
            }, BACKGROUND_DELAY_MILLIS)
        }
    }

    private fun send(message: Message, activity: Activity) {
        // Observers hear it before subscribers of events.
        proxy.notifyObservers(message, activity)
        subject.onNext(message)
    }
}
