package flipboard.toolbox

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property worked out by [initializer] when first read, unless it was set before. */
fun <T> mutableLazy(initializer: () -> T): ReadWriteProperty<Any?, T> = MutableLazy(initializer)

private class MutableLazy<T>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    // A flag rather than a null check marks the value as present, so a null from initializer or
    // from a set is kept.
    private var set = false
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // The initializer runs on the first read only if nothing was set before.
        if (!set) setValue(thisRef, property, initializer())
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
        set = true
    }
}
