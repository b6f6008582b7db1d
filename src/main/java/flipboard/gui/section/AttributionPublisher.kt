/*
 * Shows attribution text for a feed item within a section, colored white when inverted and dark
 * gray otherwise. setSectionItem stores the section and item and rebuilds the text. setInverted
 * rebuilds the text only when the flag actually changes.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, Attribution {
    /**
     * Stays null until setSectionItem is called, so a setInverted call made before then passes
     * null section and item to getAttributionText.
     */
    private var item: FeedItem? = null
    private var section: Section? = null
    private var inverted = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setSectionItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        updateText()
    }

    private fun updateText() {
        // The same color is set on the view and also passed to getAttributionText, so the built
        // text can use it too.
        val textColor = if (inverted) {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            ContextCompat.getColor(context, R.color.white)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.gray_dark))
            ContextCompat.getColor(context, R.color.gray_dark)
        }
        text = ItemDisplayUtil.getAttributionText(context, section, item, textColor)
    }

    override fun setInverted(inverted: Boolean) {
        // Returns early when the flag is unchanged, which avoids rebuilding the same text.
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }
}
