package flipboard.toolbox

/**
 * Receives the messages of an [Observable]: who sent it, what happened, and the data that goes with it.
 */
fun interface Observer<in S, in M, in D> {
    /**
     * Called on the thread that called notifyObservers.
     */
    fun notify(sender: S, message: M, data: D)
}
