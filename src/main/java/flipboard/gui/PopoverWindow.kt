package flipboard.gui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * A hint in a bubble of [color] by [anchor]: below it ([Orientation.VERTICAL]) or beside it. A
 * tap on the bubble runs [onTap]; with [dismissOnTap] it also closes the bubble.
 */
class PopoverWindow(context: Context, private val anchor: View, content: View, private val orientation: Orientation, color: Int,
                    private val onTap: () -> Unit) : PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    var dismissOnTap = false

    init {
        // With a background set and outside touches on, a touch outside the bubble closes it.
        setBackgroundDrawable(ColorDrawable(color))
        isOutsideTouchable = true
        content.setOnClickListener {
            onTap()
            if (dismissOnTap) dismiss()
        }
    }

    fun show() {
        // Beside: shifted right by the anchor's width and raised by its height, so the bubble's
        // top lines up with the anchor's top.
        if (orientation == Orientation.VERTICAL) showAsDropDown(anchor) else showAsDropDown(anchor, anchor.width, -anchor.height)
    }
}
