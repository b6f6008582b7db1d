package flipboard.toolbox.rx

import rx.Observable
import rx.subjects.PublishSubject

/**
 * Posts events, each of a [Event.type], to everyone subscribed to [toObservable] at the time.
 */
class RxBusOld<E : RxBusOld.Event<M>, M> {
    /**
     * Serialized so that post can be called from several threads; late subscribers miss earlier
     * events.
     */
    private val subject = PublishSubject.create<E>().toSerialized()

    fun post(event: E) {
        subject.onNext(event)
    }

    fun toObservable(): Observable<E> = subject.asObservable()

    /**
     * Subscribers filter on type to pick the events they want.
     */
    open class Event<M>(@JvmField val type: M)
}
