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
     * [text] with each section link's title in it made a link that opens the section; [navFrom]
     * is told to the section. The two unnamed parameters are unused here.
     */
    @JvmStatic
    fun getStyledText(text: String, sectionLinks: List<FeedSectionLink>?, unused1: Any?, unused2: Any?, navFrom: String): CharSequence {
        val styled = SpannableString(text)
        sectionLinks?.forEach { link ->
            val title = link.title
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
