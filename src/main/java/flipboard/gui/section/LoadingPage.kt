package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

/**
 * The page of a LOADING group, which says the items are loading, or of a NO_CONTENT group, which
 * says the section has nothing (more) to show.
 */
class LoadingPage(context: Context, section: Section, navFrom: String)
    : SectionPage(context, Group(section, SectionPageTemplate("loading", emptyList()), emptyList<FeedItem>(), Group.Type.LOADING), section, null, navFrom) {
    private val textView = TextView(context).apply {
        gravity = Gravity.CENTER
        setText(R.string.item_loading)
    }

    init {
        addView(textView)
    }

    fun showNoContent() {
        textView.setText(R.string.section_no_content)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        textView.layout(0, 0, r - l, b - t)
    }
}
