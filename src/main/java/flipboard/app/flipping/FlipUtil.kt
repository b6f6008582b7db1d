package flipboard.app.flipping

import flipboard.toolbox.Observable
import flipboard.toolbox.Observer

/**
 * Tells its observers about page flips.
 */
object FlipUtil {
    enum class Message {
        FLIP_STARTED
    }

    private val observers = Observable.Proxy<FlipUtil, Message, Any?>(this)

    @JvmStatic
    fun addObserver(observer: Observer<FlipUtil, Message, Any?>) {
        observers.addObserver(observer)
    }
}
