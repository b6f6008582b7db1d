// Stand-in for the Kotlin property delegates of the butterknife package (Kotterknife's bindView)
// and the resource delegates beside it: each looks its view or resource value up on first read
// and keeps it.
@file:JvmName("Delegates")

package butterknife

import android.content.Context
import android.content.res.Resources
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The child view with [id], found under this view. */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> = Once { view, property ->
    view.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

/** The view with [id] in the holder's row. */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> = Once { holder, property ->
    holder.itemView.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

/** The colour of the theme attribute [attr]. */
fun Context.bindThemeColor(attr: Int): ReadOnlyProperty<Any?, Int> = Once { _, _ ->
    val values = obtainStyledAttributes(intArrayOf(attr))
    try {
        values.getColor(0, 0)
    } finally {
        values.recycle()
    }
}

/** The dimension [id] in whole pixels. */
fun Context.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = Once { _, _ -> resources.getDimensionPixelSize(id) }

/** The dimension [id] in whole pixels, from this view's context. */
fun View.bindDimen(id: Int): ReadOnlyProperty<Any?, Int> = context.bindDimen(id)

/** The string [id]. */
fun Context.bindString(id: Int): ReadOnlyProperty<Any?, String> = Once { _, _ -> getString(id) }

private class Once<in T, out V>(private val initializer: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private object Empty

    private var value: Any? = Empty

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value === Empty) {
            value = initializer(thisRef, property)
        }
        return value as V
    }
}

/** The view with [id] in the activity's layout. */
fun <V : View> android.app.Activity.bindView(id: Int): ReadOnlyProperty<android.app.Activity, V> = Once { activity, property ->
    activity.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}
