/*
 * Builds views on an AboutActivity host, with feeds that Section fetches from a FlapServer on a
 * local port. A SimplePostItemList is made from four posts. It is checked against the row count
 * the screen height allows, then measured again in a smaller box. A TopicPickerCloud gets topics
 * in two batches, and its TopicPickerList rows are checked for order, width limit and which topics
 * are selected.
 */
package flipboard.gui.item

import android.os.Looper
import android.view.View
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.gui.board.TopicPickerCloud
import flipboard.gui.board.TopicPickerList
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.AndroidUtil
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The partner end card (a list of posts under a toolbar) and the topic picker's rows of tags. */
@RunWith(RobolectricTestRunner::class)
class EndCardAndTopicRowsTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun items(sectionId: String): Pair<Section, List<FeedItem>> {
        // A section of type source is built and its feed awaited; the pair gives the section and
        // its fetched items.
        val section = Section(sectionId, "source", null, "flipboard", null, false)
        section.fetchNew()
        await { section.hasItems() }
        return section to section.items
    }

    @Test
    fun theEndCardShowsItsToolbarAndThePostsThatFitTheFirstWithAnImageOnTop() {
        val (section, news) = items("sid/source/daily-tech-news")
        // cover-2 from the cover stories feed is taken as the post with an image, set second among
        // the four posts.
        val withImage = items(Section.COVER_STORIES_ID).second.first { it.id == "cover-2" }
        val posts = listOf(news[0], withImage, news[1], news[2])

        val list = SimplePostItemList.create(activity, "More from Daily Tech News", posts, section, news[3], "partner-1")

        assertEquals("More from Daily Tech News", list.toolbar.title.toString())
        assertEquals(list.toolbar, list.findViewById<View>(R.id.toolbar))
        // As many rows as the screen holds below the status bar and the toolbar, at most one per post.
        val fit = (AndroidUtil.getScreenHeight() - AndroidUtil.getStatusBarHeight(activity) - list.toolbarHeight) / list.itemHeight
        assertEquals(fit, list.itemViews.size)
        assertEquals(Math.min(fit, posts.size), list.visibleCount)
        // The post with an image moves to the top and the others keep their order; only the
        // visible rows are compared.
        assertEquals(listOf(withImage, news[0], news[1], news[2]).take(list.visibleCount), list.itemViews.take(list.visibleCount).map { it.item })
        // Image mode 1 for the top post and 0 for the rest.
        assertEquals(listOf(1, 0, 0, 0).take(list.visibleCount), list.itemViews.take(list.visibleCount).map { it.getImageMode() })

        // Laid out in room for two rows, it shows two.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.toolbarHeight + 2 * list.itemHeight, View.MeasureSpec.EXACTLY))
        assertEquals(2, list.visibleCount)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), list.itemViews.take(2).map { it.visibility })
        assertTrue(list.itemViews.drop(2).all { it.visibility == View.GONE })
    }

    @Test
    fun topicTagsArePackedIntoRowsThatFitInOrder() {
        val width = 300
        val cloud = TopicPickerCloud(activity, width)
        activity.setContentView(cloud)
        // The last name is repeated four times, so it is wider than any row of 300 px.
        val names = listOf("Technology", "Science", "Space", "Travel", "Food", "Design", "Photography", "Music", "A topic whose name is far too long to fit into any row of the picker at all, ".repeat(4))
        cloud.topicList.addTopics(names.map { TopicInfo("sid/topic/" + it.lowercase()).apply { title = it } })
        // A second batch repeats Science and adds Art already selected; the duplicate does not
        // show twice and Art ends the order.
        cloud.topicList.addTopics(listOf(TopicInfo("sid/topic/science").apply { title = "Science" }, TopicInfo("sid/topic/art").apply { title = "Art" }.apply { isSelected = true }))
        shadowOf(Looper.getMainLooper()).idle()

        val rows = cloud.topicList.getItemRows().map { it as TopicPickerList.TopicRow }
        // Every topic once, in order, except the one wider than a row; at most four to a row.
        assertEquals(names.dropLast(1) + "Art", rows.flatMap { row -> row.topics.map { it.title } })
        // 16 dp of padding on each side; every row's used width stays within what is left of the
        // 300 px.
        val padding = (16 * activity.resources.displayMetrics.density).toInt() * 2
        assertTrue(rows.all { it.topics.size <= 4 && it.usedWidth <= width - padding })
        // Only Art, the topic added as selected, is keyed by its remote id here.
        assertEquals(setOf("sid/topic/art"), cloud.topicList.topicsByRemoteId.keys)
        // The rows show as rows of tags.
        assertEquals(rows.size, cloud.childCount)
        assertEquals(rows[0].topics.size, (cloud.getChildAt(0) as android.view.ViewGroup).childCount)
    }
}
