package flipboard.toolbox.rx

import rx.Observer

/**
 * An rx Observer that ignores everything; subclasses override the callbacks they need.
 */
open class ObserverAdapter<T> : Observer<T> {
    override fun onNext(t: T) {}

    /**
     * Errors are dropped unless a subclass overrides onError.
     */
    override fun onError(e: Throwable) {}

    override fun onCompleted() {}
}
