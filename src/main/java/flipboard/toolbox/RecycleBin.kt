package flipboard.toolbox

import android.view.View

/**
 * Views kept for reuse, by key; each key keeps at most [maxPerKey] views.
 */
class RecycleBin<K>(initialKeys: Int, private val maxPerKey: Int) {
    private val bins = HashMap<K, ArrayDeque<View>>(initialKeys)

    fun put(key: K, view: View) {
        val bin = bins.getOrPut(key) { ArrayDeque() }
        // Once a key holds maxPerKey views, further views are dropped.
        if (bin.size < maxPerKey) {
            bin.addLast(view)
        }
    }

    /**
     * Last in, first out; the view is removed before type.cast, which throws when it is of another
     * type.
     */
    fun <T : View> get(key: K, type: Class<T>): T? = bins[key]?.removeLastOrNull()?.let { type.cast(it) }
}
