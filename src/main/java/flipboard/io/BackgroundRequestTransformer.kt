/*
 * Wraps an observable so that subscribing raises, and completing or failing lowers, the background
 * request count that PauseEnforcingInterceptor reads.
 */
package flipboard.io

import rx.Observable

internal class BackgroundRequestTransformer<T> internal constructor(internal val requestType: String) : Observable.Transformer<T, T> {

    override fun call(o: Observable<T>): Observable<T> {

        return o.doOnSubscribe(BackgroundStartAction(this))
                .doOnTerminate(BackgroundEndAction(this))
    }
}
