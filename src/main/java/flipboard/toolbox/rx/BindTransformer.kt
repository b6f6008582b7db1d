package flipboard.toolbox.rx

import android.view.View
import com.trello.rxlifecycle.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import rx.Observable

/**
 * Transformers that end a subscription with the lifetime of an activity, a view or a fragment.
 */
object BindTransformer {
    /**
     * Ends at the lifecycle event opposite to the current one. The fragment version throws when
     * the fragment has no activity or it is not a FlipboardActivity.
     */
    @JvmStatic
    fun <T> create(activity: FlipboardActivity): Observable.Transformer<T, T> = activity.lifecycleProvider.bindToLifecycle<T>()

    /** Ends when the view is detached from its window. */
    @JvmStatic
    fun <T> create(view: View): Observable.Transformer<T, T> = RxLifecycleAndroid.bindView<T>(view)

    /** Ends with the activity the fragment is in. */
    @JvmStatic
    fun <T> create(fragment: FlipboardFragment): Observable.Transformer<T, T> = create(fragment.activity as FlipboardActivity)
}
