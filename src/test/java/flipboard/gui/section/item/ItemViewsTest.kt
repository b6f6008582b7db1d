package flipboard.gui.section.item

import android.view.LayoutInflater
import android.view.View
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLTextIntf
import flipboard.model.FeedItem
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plain item views show their item's title; a wrapper shows the item it refers to through its child. */
@RunWith(RobolectricTestRunner::class)
class ItemViewsTest {
    private val context = FlipboardApplication.instance
    private val section = Section("sid/1", null, "One", "flipboard", null, false)

    private fun titleOf(view: View) = (view.findViewById<View>(R.id.row_item_section_link_text) as FLTextIntf).getText().toString()

    @Test
    fun itemViewsShowTitlesAndWrappersShowTheReferredItem() {
        val inflater = LayoutInflater.from(context)
        val status = inflater.inflate(R.layout.item_status, null, false) as StatusItemView
        status.bindItem(section, FeedItem().apply { title = "A status" })
        assertEquals("A status", titleOf(status))

        val numbered = inflater.inflate(R.layout.item_post_enumerated, null, false) as PostItemEnumeratedView
        numbered.setNumber(2)
        numbered.bindItem(section, FeedItem().apply { title = "Third" })
        assertEquals("3. Third", titleOf(numbered))

        val activity = inflater.inflate(R.layout.item_activity, null, false) as ActivityItemView
        val child = GenericSectionItemView(context, activity)
        activity.setChildView(child)
        activity.bindItem(section, FeedItem().apply { title = "liked"; refersTo = FeedItem().apply { title = "The story" } })
        assertEquals("The story", titleOf(child))
        assertEquals(View.GONE, activity.getChildAt(0).findViewById<View>(R.id.row_item_section_link_text).visibility)
    }
}
