/*
 * Drives the board-source picker and a few list parts against a local FlapServer. The companion
 * starts one server for the whole class. The init block stores its URL as the server base URL and
 * marks the network connected before any activity is built, so every request goes to that server.
 * The first test signs in, waits for the sections to arrive and be fetched, shows the presenter,
 * and reads its rows and the choices it reports through its callbacks. The other tests build view
 * holders and a grid decoration on their own.
 */
package flipboard.bag_board

import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.gui.ContentGuideContributorEditItem
import flipboard.gui.ContentGuideContributorItem
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.ViewHolderHeader
import flipboard.io.NetworkManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.AndroidUtil
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The signed-in reader's sections as sources of a board, and the content guide's rows. */
@RunWith(RobolectricTestRunner::class)
class BagBoardSourcesPresenterTest {
    companion object {
        private val server = FlapServer()
        /**
         * The value that start returns becomes the port in base.
         */
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Kotlin runs initialisers in declaration order, so this block runs before the activity
     * property below, and the activity's startup already sees the server URL.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun listsTheUsersSectionsAsSourcesAndReportsTheChosenOnes() {
        AccountHelperTest.signIn("sample_reader")
        val user = FlipboardManager.instance.user
        // The reader's sections as the server lists them (with their titles), each fetched once;
        // a magazine's author is its owner's profile.
        await { user.sections.size == 3 }
        // Each section is fetched once. A timestamp above zero is what the next line waits for
        // before it reads titles.
        user.sections.forEach { it.fetchNew() }
        await { user.sections.all { it.timestamp > 0 } }
        val magazine = user.getMagazines().single()
        // This points the magazine's profile link at its owner's profile, titled with the author's
        // name, so its row's subtitle reads "Sample Reader" instead of the magazine's own name.
        user.findSection(magazine.remoteid!!)!!.meta2.profileSectionLink =
                flipboard.model.FeedSectionLink("flipboard/user%2F1001").apply { title = magazine.author.authorDisplayName }
        // One with no title yet, and cover stories.
        user.addSection(Section("sid/topic/space", "topic", null, "flipboard", null, false))
        user.addSection(Section(Section.COVER_STORIES_ID, null, "Cover Stories", "flipboard", null, false))

        val chosen = ArrayList<List<String>>()
        var searched = 0
        // The first lambda receives the full current selection after every tap, and the test
        // records it as a list of ids. The second lambda counts searches.
        val presenter = BagBoardSourcesPresenter(activity, { sources -> chosen.add(sources.map { it.id }) }, { searched++ })
        activity.setContentView(presenter.view)
        // Idling the main looper runs the pending layout, so the RecyclerView has child rows to
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val list = presenter.view.findViewById<RecyclerView>(R.id.source_list_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Five sections give four rows: the section without a title shows "Unknown", and Cover
        // Stories gets no row at all.
        assertEquals(listOf("Technology", "Science", "Weekend Travel", "Unknown"), rows.map { it.findViewById<TextView>(R.id.source_list_item_title).text.toString() })
        // The author: a magazine's is its owner's profile, other sections are their own.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.source_list_item_subtitle).visibility })
        assertEquals(listOf("Technology", "Science", "Sample Reader"), rows.take(3).map { it.findViewById<TextView>(R.id.source_list_item_subtitle).text.toString() })
        await { rows[0].findViewById<ImageView>(R.id.source_list_item_image).drawable != null }

        // Traced: tapping space gives [space]; tapping technology gives [technology, space], which
        // follows row order, not tap order; tapping space again removes it and leaves
        // [technology].
        rows[3].performClick()
        rows[0].performClick()
        rows[3].performClick()
        assertEquals(listOf(listOf("sid/topic/space"), listOf("sid/topic/technology", "sid/topic/space"), listOf("sid/topic/technology")), chosen)
        // Unchosen rows hide their checkmark as INVISIBLE, not GONE, so the row keeps its width.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), rows.map { it.findViewById<View>(R.id.source_list_item_checkmark_holder).visibility })

        // A tap on the header runs the search callback, and only that callback.
        presenter.view.findViewById<View>(R.id.source_list_header).performClick()
        assertEquals(1, searched)
    }

    @Test
    fun theContentGuidesRowsShowTheirData() {
        val parent = FrameLayout(activity)
        val contributor = ContentGuideContributorItem(parent)
        contributor.titleText.text = "Another Reader"
        contributor.subTitleText.setText("Trains, maps and coffee")
        // titleText is the view with the id search_title_text, so text set through the property is
        // found by id.
        assertEquals("Another Reader", contributor.itemView.findViewById<TextView>(R.id.search_title_text).text.toString())
        assertEquals("Trains, maps and coffee", contributor.subTitleText.text.toString())
        assertTrue(contributor.resultIcon.id == R.id.search_result_icon)

        val edit = ContentGuideContributorEditItem(parent)
        assertEquals(activity.getString(R.string.contributor_edit), edit.contributorEditButton.text.toString())

        val sectionItem = flipboard.gui.ViewHolderSectionItem(parent)
        sectionItem.titleText.text = "Technology"
        assertEquals("Technology", sectionItem.itemView.findViewById<TextView>(R.id.cover_stories_item_text).text.toString())
        assertTrue(sectionItem.icon.id == R.id.cover_stories_icon_view)

        val header = ViewHolderHeader(parent)
        // The header title uses the text_size_title dimension in pixels and the manager's normal
        // typeface.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.text_size_title).toFloat(), header.title.textSize)
        assertEquals(FlipboardManager.instance.normalTypeface, header.title.typeface)
    }

    @Test
    fun gridSpacingSplitsTheGapBetweenColumnsAndPutsItAboveEveryLineButTheFirst() {
        val list = RecyclerView(activity)
        list.layoutManager = android.support.v7.widget.GridLayoutManager(activity, 2)
        list.addItemDecoration(GridSpacingItemDecoration(activity))
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)
            }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 4
        }
        // The 400 × 400 content size is what the two columns split between them.
        activity.setContentView(list, ViewGroup.LayoutParams(400, 400))
        shadowOf(Looper.getMainLooper()).idle()
        val spacing = AndroidUtil.dpToPx(2f, activity)

        val cells = (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
        assertEquals(listOf(0, 200 + spacing / 2, 0, 200 + spacing / 2), cells.map { it.left })
        assertEquals(listOf(0, 0, 50 + spacing, 50 + spacing), cells.map { it.top })
        assertEquals(200 - spacing / 2, cells[0].width)
    }
}
