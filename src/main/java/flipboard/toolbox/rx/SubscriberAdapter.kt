package flipboard.toolbox.rx

import rx.Subscriber

/**
 * An rx Subscriber that ignores everything; subclasses override the callbacks they need.
 */
open class SubscriberAdapter<T> : Subscriber<T>() {
    override fun onNext(t: T) {}

    /**
     * Errors are dropped unless a subclass overrides onError.
     */
    override fun onError(e: Throwable) {}

    override fun onCompleted() {}
}
