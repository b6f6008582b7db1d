/*
 * Shows a pull-to-refresh indicator with an arrow and a label that switch between two states.
 * setWillRefresh turns the arrow by half a turn over 300 ms and swaps the label's text id, but
 * only when the flag actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import flipboard.app.R
import flipboard.gui.FLTextView

class PullToRefreshPage : RelativeLayout {
    private var willRefresh = false
    var stateOverFlipTextId: Int = 2131428017
    var stateNotOverFlipTextId: Int = 2131427674

    val arrowView: View
        get () = findViewById(R.id.arrow)

    val textView: FLTextView
        get () = findViewById(R.id.text_view) as FLTextView

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    fun setWillRefresh(newVal: Boolean) {
        // Ignoring repeated values keeps the relative rotations paired: each switch to true adds
        // 180 degrees and each switch to false takes them back, so a second true would leave the
        // arrow flipped the wrong way.
        if (newVal != this.willRefresh) {
            this.willRefresh = newVal
            if (newVal) {
                this.arrowView.animate().rotationBy(180f).setDuration(300).start()
                this.textView.setText(this.stateOverFlipTextId)
            } else {
                this.arrowView.animate().rotationBy(-180f).setDuration(300).start()
                this.textView.setText(this.stateNotOverFlipTextId)
            }
        }
    }
}
