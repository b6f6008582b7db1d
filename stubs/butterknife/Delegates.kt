// Stand-in for the Kotlin property delegates of the butterknife package (Kotterknife's bindView)
// and the one-letter delegates beside it: each looks its view or resource value up on first read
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
fun Context.a(attr: Int): ReadOnlyProperty<Any?, Int> = Once { _, _ ->
    val values = obtainStyledAttributes(intArrayOf(attr))
    try {
        values.getColor(0, 0)
    } finally {
        values.recycle()
    }
}

/** The dimension [id] in whole pixels. */
fun a(resources: Resources, id: Int): ReadOnlyProperty<Any?, Int> = Once { _, _ -> resources.getDimensionPixelSize(id) }

/** The dimension [id] in whole pixels. */
fun Context.b(id: Int): ReadOnlyProperty<Any?, Int> = a(resources, id)

@JvmName("bOf")
fun b(context: Context, id: Int): ReadOnlyProperty<Any?, Int> = a(context.resources, id)

/** The string [id]. */
fun c(context: Context, id: Int): ReadOnlyProperty<Any?, String> = Once { _, _ -> context.getString(id) }

/** The dimension [id] in whole pixels, from this view's resources. */
fun View.c(id: Int): ReadOnlyProperty<Any?, Int> = a(resources, id)

/** The string [id], from the view's context. */
fun d(view: View, id: Int): ReadOnlyProperty<Any?, String> = c(view.context, id)

/** The view with [id] in the holder's row. */
fun <V : View> a(holder: RecyclerView.ViewHolder, id: Int): ReadOnlyProperty<Any?, V> = Once { _, property ->
    holder.itemView.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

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

/** The view with [id] in the holder's row, as the holder's own delegate. */
@JvmName("holderView")
fun <V : View> RecyclerView.ViewHolder.a(id: Int): ReadOnlyProperty<Any?, V> = a(this, id)

/** The view with [id] in the activity's layout. */
fun <V : View> android.app.Activity.bindView(id: Int): ReadOnlyProperty<android.app.Activity, V> = Once { activity, property ->
    activity.findViewById<V>(id) ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

/** The child view with [id], found under this view (the one-letter form of [bindView]). */
@JvmName("viewA")
fun <V : View> View.a(id: Int): ReadOnlyProperty<View, V> = bindView(id)
