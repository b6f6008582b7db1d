package flipboard.toolbox

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun Collection<*>?.isNotNullOrEmpty(): Boolean = this != null && !isEmpty()

/**
 * A sample rate from the config, such as "0.25"; 0 when it is missing or not a number.
 */
fun parseSampleRate(rate: String?): Float = rate?.toFloatOrNull() ?: 0f

/** Work on the io threads, results on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.onMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** What [callable] computes, when the observable is subscribed to. */
fun <T> toObservable(callable: java.util.concurrent.Callable<T>): Observable<T> = Observable.fromCallable(callable)
