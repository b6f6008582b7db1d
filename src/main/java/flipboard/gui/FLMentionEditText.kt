package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.model.MentionLink

/**
 * The text field of a comment or caption; [itemReplyingTo] is the item the comment answers.
 */
class FLMentionEditText : FLEditText {
    var itemReplyingTo: FeedItem? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /** The service whose users the text mentions. */
    var service: String? = null

    /** The text without the spaces around it. */
    val strippedText: String
        get() = text.toString().trim()

    /** The users the text mentions: each "@name" in it, once. */
    val mentions: List<MentionLink>
        get() = MENTION.findAll(text.toString()).map { it.groupValues[1] }.distinct().map { MentionLink(it, service) }.toList()

    companion object {
        // A mention is "@" then word characters, not right after a word character or another "@":
        // "a@b" and "@@x" give none, "hi @bob!" gives bob.
        private val MENTION = Regex("(?<![\\w@])@(\\w+)")
    }
}
