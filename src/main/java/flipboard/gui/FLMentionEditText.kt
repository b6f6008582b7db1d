package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/**
 * The text field of a comment or caption; [itemReplyingTo] is the item the comment answers.
 */
class FLMentionEditText : FLEditText {
    var itemReplyingTo: FeedItem? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /** The text without the spaces around it. */
    val strippedText: String
        get() = text.toString().trim()
}
