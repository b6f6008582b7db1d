package flipboard.app.flipping

import flipboard.toolbox.Observable
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.RxBus

/**
 * Tells its observers about page flips.
 */
object FlipUtil {
    enum class Message {
        FLIP_STARTED
    }

    /**
     * Two ways to listen: Observer callbacks and an Rx stream. flipStarted feeds both.
     */
    private val observers = Observable.Proxy<FlipUtil, Message, Any?>(this)
    private val messages = RxBus<Message>()

    @JvmStatic
    fun addObserver(observer: Observer<FlipUtil, Message, Any?>) {
        observers.addObserver(observer)
    }

    /** Tells the observers that the user started to flip a page. */
    @JvmStatic
    fun flipStarted() {
        observers.notifyObservers(Message.FLIP_STARTED, null)
        // The bus reaches only the subscribers present now; a later subscriber never sees earlier
        // flips.
        messages.post(Message.FLIP_STARTED)
    }

    /** The [message]s as they are sent from now on. */
    fun observeMessages(message: Message): rx.Observable<Message> = messages.events().filter { it == message }
}
