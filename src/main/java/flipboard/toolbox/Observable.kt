package flipboard.toolbox

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps a list of [Observer]s and passes each message to all of them. The sender is the
 * Observable itself, or for a [Proxy] the object given to it.
 */
open class Observable<S, M, D> {
    private val sender: Any?
    private val observers = CopyOnWriteArrayList<Observer<S, M, D>>()

    constructor() {
        sender = this
    }

    protected constructor(sender: S) {
        this.sender = sender
    }

    /**
     * Duplicates are allowed; an observer added twice is told twice.
     */
    fun addObserver(observer: Observer<S, M, D>) {
        observers.add(observer)
    }

    fun removeObserver(observer: Observer<S, M, D>) {
        // Removes one occurrence only.
        observers.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(message: M, data: D) {
        // The copy-on-write list gives a snapshot, so observers can add or remove themselves
        // during a round without changing who hears it.
        for (observer in observers) {
            observer.notify(sender as S, message, data)
        }
    }

    /**
     * An Observable held by [sender], which notifies in its name.
     */
    class Proxy<S, M, D>(sender: S) : Observable<S, M, D>(sender)
}
