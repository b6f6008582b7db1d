package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/**
 * The item above its comments: its title, or its text when it has none.
 */
class SocialItemPreview : FLTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setItem(item: FeedItem) {
        // A null title falls back to the plain text, then the raw text; an empty title does not
        // fall through.
        text = item.title ?: item.plainText ?: item.text
    }
}
