package flipboard.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.LifecycleTransformer
import com.trello.rxlifecycle.RxLifecycle
import com.trello.rxlifecycle.android.ActivityEvent
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.gui.FLToast
import flipboard.service.FlipboardManager
import flipboard.util.Log
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject

/**
 * The base of the app's activities. Its [lifecycleProvider] ends subscriptions with the activity.
 */
open class FlipboardActivity : FragmentActivity() {
    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()

    val lifecycleProvider: LifecycleProvider<ActivityEvent> = object : LifecycleProvider<ActivityEvent> {
        override fun lifecycle(): Observable<ActivityEvent> = lifecycleSubject.asObservable()

        override fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> =
                RxLifecycle.bindUntilEvent(lifecycleSubject, event)

        override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindActivity(lifecycleSubject)
    }

    /** Keeps a value in the activity's intent, for whatever reads its extras later. */
    fun putString(key: String, value: String?) {
        intent.putExtra(key, value)
    }

    /** The screen's name in usage events; null for screens that have none. */
    open fun getPageName(): String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(ActivityEvent.RESUME)
    }

    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        super.onDestroy()
    }

    /** Whether the activity is started, so that fragment transactions may run. */
    val isActive: Boolean
        get() = lifecycleSubject.value.let { it == ActivityEvent.START || it == ActivityEvent.RESUME || it == ActivityEvent.PAUSE }

    /** A toast with an icon beside its text. */
    fun statusToast(): FLToast = FLToast(this)

    private val permissionResults = PublishSubject.create<android.util.Pair<String, Boolean>>()

    /** Whether [permission] is granted, asking the user first when it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        return permissionResults.filter { it.first == permission }.map { it.second }.first()
                .doOnSubscribe { requestPermissions(arrayOf(permission), PERMISSION_REQUEST_CODE) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                permissionResults.onNext(android.util.Pair(permissions[i], grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
            }
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_CODE = 7301

        @JvmStatic
        fun logException(t: Throwable) {
            Log.mainLog.errorException(t)
        }
    }
}
