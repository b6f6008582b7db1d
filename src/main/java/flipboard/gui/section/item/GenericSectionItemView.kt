package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLTextIntf
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The plain view of an item that has no view of its own kind (or is muted or still loading): its
 * title in a text view. A wrapper (round-up, activity, native ad) shows its child item's view
 * instead.
 */
open class GenericSectionItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), SectionViewHolder {
    private var item: FeedItem? = null
    private val textView: FLTextIntf
    private var child: SectionViewHolder? = null

    /**
     * The parent is not used.
     */
    constructor(context: Context, parent: ViewGroup?) : this(context, null as AttributeSet?)

    init {
        // Attached to this frame, so the layout's views become its children.
        LayoutInflater.from(context).inflate(R.layout.generic_section_item_view, this, true)
        textView = findViewById<View>(R.id.row_item_section_link_text) as FLTextIntf
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    override fun bindItem(section: Section, item: FeedItem) {
        this.item = item
        tag = item
        setTitle(titleText(item))
        // The child is bound after the title, with the item childItem picks.
        child?.bindItem(section, childItem(item))
    }

    /** The item the child view shows: by default the item itself. */
    protected open fun childItem(item: FeedItem): FeedItem = item

    /** The text shown for [item]. */
    protected open fun titleText(item: FeedItem): String = item.title ?: ""

    protected fun setTitle(title: CharSequence?) {
        // A null title clears the text.
        textView.setText(title ?: "")
    }

    protected fun setTitleColor(dark: Boolean) {
        textView.setTextColor(if (dark) Color.WHITE else Color.BLACK)
    }

    /** Shows [child], the view of the item this view wraps, in place of the title. */
    fun setChildView(child: SectionViewHolder) {
        this.child = child
        (textView as View).visibility = View.GONE
        addView(child.getView())
    }
}
