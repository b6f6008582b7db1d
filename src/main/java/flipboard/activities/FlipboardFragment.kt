package flipboard.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * The base of the app's fragments.
 */
open class FlipboardFragment : Fragment() {
    /** The activity the fragment is in; the app's fragments live in its own activities. */
    val flipboardActivity: FlipboardActivity?
        get() = activity as? FlipboardActivity

    /** Gives the fragment an arguments bundle that its argument properties can read. */
    fun initArguments() {
        // An existing bundle is kept, so arguments put before this call are not lost.
        if (arguments == null) {
            arguments = Bundle()
        }
    }

    /** A string argument of the fragment, read under [key]. */
    class ArgumentString(private val key: String) : ReadOnlyProperty<Fragment, String> {
        /**
         * An absent key, or a fragment with no arguments, reads as the empty string, never null.
         */
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String = thisRef.arguments?.getString(key) ?: ""
    }

    /** A boolean argument of the fragment, read under [key]; false when absent. */
    class ArgumentBoolean(private val key: String) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean = thisRef.arguments?.getBoolean(key, false) ?: false
    }

    /**
     * The keys the argument properties are read under; senders must put their values under these
     * same keys.
     */
    companion object {
        fun sectionIdArgumentKey() = "argument_section_id"
        fun navFromArgumentKey() = "argument_nav_from"
        fun showToolbarArgumentKey() = "argument_show_toolbar"
    }
}
