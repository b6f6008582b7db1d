package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Posts events to everyone subscribed to [events] at the time.
 */
class RxBus<T> {
    /**
     * toSerialized lets post be called from several threads; a subscriber misses events posted
     * before it subscribed.
     */
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) {
        subject.onNext(event)
    }

    fun events(): Observable<T> = subject.asObservable()
}
