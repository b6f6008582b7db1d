package flipboard.util

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLTextIntf
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The texts that [view] and its shown children show, in child order. */
fun texts(view: View?): List<String> = if (view == null || view.visibility != View.VISIBLE) emptyList()
else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
else listOfNotNull((view as? TextView)?.text?.toString() ?: (view as? FLTextIntf)?.getText()?.toString())

/** [v] and all the views under it, shown or not, parents first. */
fun views(v: View): Sequence<View> = sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

/** Taps the row of the shown sheet or dialog whose text is [text]: the view with that text, or its nearest clickable parent. */
fun tapInSheet(text: String) {
    // Depth-first, so the first match in child order wins.
    fun find(v: View): View? = if ((v as? TextView)?.text?.toString() == text) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { find(g.getChildAt(it)) }.firstOrNull() }
    var row = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    // Climbs to the nearest parent with a click listener. If no view up to the root has one, the
    // cast fails.
    while (!row.hasOnClickListeners()) row = row.parent as View
    row.performClick()
    // Runs the work the tap posted before the caller checks its result.
    shadowOf(Looper.getMainLooper()).idle()
}
