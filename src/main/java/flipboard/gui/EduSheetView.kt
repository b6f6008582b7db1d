/*
 * Lays out the education sheet content inflated from its layout: title and description stacked
 * from the top and the action row pinned to the bottom. onMeasure sums the three children's
 * heights, and onLayout places them within the padded area, using the value returned for the title
 * to position the description.
 */
package flipboard.gui

import flipboard.app.R
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

class EduSheetView(context: Context) : FLViewGroup(context) {

    val titleTextView: TextView by bindView(R.id.edu_title)
    val descriptionTextView: TextView by bindView(R.id.edu_description)
    val actionWrapper: LinearLayout by bindView(R.id.edu_action_wrapper)
    val actionButtonPrimary: TextView by bindView(R.id.edu_action_primary)
    val actionButtonSecondary: TextView by bindView(R.id.edu_action_secondary)

    init {
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.edu_background_color))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each child is measured within the parent's specs by its own layout params; only the summed
        // heights decide this view's height.
        measureChildView(titleTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildView(actionWrapper, widthMeasureSpec, heightMeasureSpec)

        val measuredHeight = getChildHeight(titleTextView) + getChildHeight(descriptionTextView) +
                getChildHeight(actionWrapper)

        // Width takes the full size from the spec, whatever the children measured.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val l = paddingLeft
        // Bounds are converted to this view's own coordinates minus padding; for example left 0,
        // right 1080 and paddingRight 32 give r = 1048.
        val r = right - left - paddingRight
        val t = paddingTop
        val b = bottom - top - paddingBottom

        // Title and description stack from the top, the action buttons sit at the bottom
        val descriptionTop = t + layoutChildFromTop(titleTextView, t, l, r, Gravity.LEFT)
        // For example, with t = 16 and the title call returning 40, the description starts at 56.
        layoutChildFromTop(descriptionTextView, descriptionTop, l, r, Gravity.LEFT)
        layoutChildFromBottom(actionWrapper, b, l, r, Gravity.RIGHT)
    }

}
