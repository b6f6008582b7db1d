package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** A topic shown as a tag. */
class TopicTagView(context: Context, attrs: AttributeSet?) : FLTextView(context, attrs) {
    fun setTopicText(topic: String?) {
        // A null topic leaves the tag empty.
        text = topic
    }
}
