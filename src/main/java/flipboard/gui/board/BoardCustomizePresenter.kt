/*
 * Builds the sheet's content once, at construction: a white vertical column holding the icon, the
 * board's title and one row per subsection of the section's table-of-contents entry. Closing is
 * detected by the column leaving the window, so the presenter keeps no open or closed state of its
 * own.
 */
package flipboard.gui.board

import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The customization sheet of a board: its title over the topics it is made of; [iconButton]
 * rides on the sheet's top edge.
 * [onSheetDismissed] runs when the sheet closes.
 */
class BoardCustomizePresenter(private val section: Section,
                              private val activity: FlipboardActivity,
                              private val bottomSheetLayout: BottomSheetLayout,
                              private val navMethod: UsageEvent.MethodEventData,
                              private val navFrom: String,
                              private val onSheetDismissed: () -> Unit) {
    /**
     * Declared before contentView because property initializers run in order and contentView adds
     * it as its first child.
     */
    val iconButton = ImageView(activity).apply { setImageResource(R.drawable.ic_smart_icon) }

    val contentView: View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFFFFFFFF.toInt())
        addView(iconButton)
        addView(TextView(activity).apply {
            id = R.id.board_customize_title
            text = section.displayTitle
            textSize = 18f
        })
        // A null subsections list gives no topic rows, only the icon and the title.
        for (topic in section.tocSection.subsections.orEmpty()) {
            addView(TextView(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                text = topic.title
            })
        }
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // This runs on every detach, so a column that is reattached and detached again calls
            // onSheetDismissed again.
            override fun onViewDetachedFromWindow(v: View) {
                onSheetDismissed()
            }
        })
    }
}
