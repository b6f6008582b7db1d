package flipboard.toolbox

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** Sets the text when there is one; null leaves the view as it is. */
fun TextView.applyText(text: CharSequence?) {
    if (text != null) {
        this.text = text
    }
}

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) {
    // Empty text hides the view too, whereas applyText skips only null.
    if (text.isNullOrEmpty()) {
        visibility = View.GONE
    } else {
        this.text = text
        visibility = View.VISIBLE
    }
}

/** Shows the drawable, or hides the view when there is none. */
fun ImageView.setDrawableOrGone(drawable: Drawable?) {
    // Set even when null, so the old drawable is cleared.
    setImageDrawable(drawable)
    visibility = if (drawable == null) View.GONE else View.VISIBLE
}

/** The string [id], or null for id 0. */
fun Context.getStringOrNull(id: Int): String? = if (id == 0) null else getString(id)
