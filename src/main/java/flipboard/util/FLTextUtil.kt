package flipboard.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import flipboard.model.FeedSectionLink

/**
 * Text with links.
 */
object FLTextUtil {
    /**
     * Whether [length] characters of text of [textSize] px fit in [width] x [height] px within
     * [maxLines] lines, taking a character to be [charWidthRatio] times narrower than it is high
     * and a line to be as high as the text size.
     */
    @JvmStatic
    fun textFits(charWidthRatio: Double, width: Int, length: Int, maxLines: Int, textSize: Int, height: Int): Boolean {
        // A size of zero or below is taken to fit.
        if (textSize <= 0) return true
        // At least one character a line. For example, width 300, textSize 20 and ratio 2 give
        // characters 10 px wide, so 30 a line.
        val charsPerLine = Math.max(1, (width / (textSize / charWidthRatio)).toInt())
        // Rounds up: 65 characters at 30 a line take 3 lines, which fit if maxLines >= 3 and
        // height >= 60.
        val lines = (length + charsPerLine - 1) / charsPerLine
        return lines <= maxLines && lines * textSize <= height
    }

    /**
     * [text] with each section link's title in it made a link that opens the section; [navFrom]
     * is told to the section. The two unnamed parameters are unused here.
     */
    @JvmStatic
    fun getStyledText(text: String, sectionLinks: List<FeedSectionLink>?, unused1: Any?, unused2: Any?, navFrom: String): CharSequence {
        val styled = SpannableString(text)
        sectionLinks?.forEach { link ->
            val title = link.title
            // A null or empty title is skipped; this also makes the title!! below non-null. Only
            // the first place the title appears is linked.
            val start = if (title.isNullOrEmpty()) -1 else text.indexOf(title)
            if (start >= 0) {
                styled.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        ActivityUtil.openSectionLink(widget.context, link, navFrom)
                    }
                }, start, start + title!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return styled
    }
}
