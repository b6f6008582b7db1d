package flipboard.toolbox.rx

import rx.Observable
import rx.functions.Func1

/**
 * For flatMap/concatMap: turns a list into an Observable of its items, one by one.
 */
class OneByOne<T> : Func1<List<T>, Observable<T>> {
    /**
     * An empty list completes with no items.
     */
    override fun call(list: List<T>): Observable<T> = Observable.from(list)
}
