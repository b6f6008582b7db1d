/*
 * Holds small shared helpers: error reporting that forwards to FlipboardUtil, a View extension
 * that casts the view's context to FlipboardActivity, and Observable extensions that compose a
 * BindTransformer for an activity, view or fragment.
 */
package flipboard.util

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardFragment
import flipboard.toolbox.rx.BindTransformer
import rx.Observable

fun reportError(throwable: Throwable, severity: FlipboardUtil.ErrorSeverity) {
    reportError(throwable, severity, null)
}

fun reportError(throwable: Throwable, severity: FlipboardUtil.ErrorSeverity, message: String?) {
    FlipboardUtil.reportError(throwable, message)
}

// Activity
val View.activity: FlipboardActivity
    get() = this.context as FlipboardActivity

fun <T> Observable<T>.bindActivity(bindable: FlipboardActivity) = compose(BindTransformer.create(bindable))
fun <T> Observable<T>.bindView(bindable: View) = compose(BindTransformer.create(bindable))

// Fragment
fun <T> Observable<T>.bindFragment(bindable: FlipboardFragment) = compose(BindTransformer.create(bindable))
