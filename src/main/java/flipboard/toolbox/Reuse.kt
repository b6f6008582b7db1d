package flipboard.toolbox

/**
 * A pool of objects put aside for reuse: [recycle] puts one in, and a user takes one it can use
 * out of [items].
 */
class Reuse<T> {
    /**
     * Callers remove what they take; recycle does not check for duplicates.
     */
    val items: MutableList<T> = ArrayList()

    fun recycle(item: T) {
        items.add(item)
    }
}
