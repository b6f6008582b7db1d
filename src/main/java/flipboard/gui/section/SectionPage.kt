package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.gui.FLViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.flipping.FLViewIntf

/**
 * One page of a section: the views of its group's items, each in its area of the group's template.
 * Once shown, its items count as read.
 */
open class SectionPage(context: Context, val group: Group, val section: Section, val usageTracker: SectionViewUsageTracker?, val navFrom: String)
    : FLViewGroup(context), FLViewIntf {
    private val itemViews = mutableListOf<View>()

    /** Adds the view of the next item of the group. */
    fun addItemView(view: View) {
        itemViews.add(view)
        addView(view)
    }

    override fun setVisible(visible: Boolean) {
        if (visible) group.items.forEach { FlipboardManager.instance.markItemRead(section, it) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        itemViews.forEachIndexed { i, view ->
            val area = group.template.areas[i]
            view.measure(MeasureSpec.makeMeasureSpec((area.width * width).toInt(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((area.height * height).toInt(), MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        itemViews.forEachIndexed { i, view ->
            val area = group.template.areas[i]
            val left = (area.x * (r - l)).toInt()
            val top = (area.y * (b - t)).toInt()
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
    }
}
