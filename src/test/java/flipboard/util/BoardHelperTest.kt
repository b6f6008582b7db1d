/*
 * Starts one FlapServer per class; init points the app's base URL at it and marks the network
 * connected. followedTopic fetches the science topic's items and adds it to the user, and board
 * wraps a TocSection with the given board id. chooseRemove taps the only action on the sheet that
 * BoardHelper.optOut opens, checks the explanation sheet's texts and taps one of its buttons.
 * boardVersion reads board-1's version from the server with a blocking call, so tests can see
 * whether a change reached it. Tests cover confirming, cancelling and an unknown board.
 */
package flipboard.util

import android.os.Looper
import android.support.design.widget.BottomSheetDialog
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** Taking a topic out of a board from an item of the board, on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BoardHelperTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /** The user's section of the topic, with its items from the server. */
    private fun followedTopic(): Section {
        val topic = Section("sid/topic/science", "topic", "Science", "flipboard", null, false)
        topic.fetchNew()
        // await pumps the main looper until the fetch has delivered items.
        await { topic.hasItems() }
        FlipboardManager.instance.user.addSection(topic)
        return topic
    }

    /**
     * The remote id is built from the board id, e.g. "board-1" gives "sid/board/board-1".
     */
    private fun board(boardId: String) = Section(TocSection().apply { remoteid = "sid/board/$boardId"; this.boardId = boardId; title = "My Tech Board" })

    /**
     * Always the newest dialog, so after the first tap in chooseRemove it is the explanation
     * sheet, not the action sheet.
     */
    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    /** Picks the sheet's only action, then the explanation sheet's button [button]. */
    private fun chooseRemove(button: Int) {
        val actions = sheet().findViewById<ViewGroup>(R.id.container)
        assertEquals("Remove Science from this board", actions.getChildAt(0).findViewById<TextView>(R.id.action_title).text.toString())
        actions.getChildAt(0).performClick()
        val edu = sheet()
        assertEquals("Remove this topic?", edu.findViewById<TextView>(R.id.edu_title).text.toString())
        assertEquals("Stories about Science will no longer appear in My Tech Board.", edu.findViewById<TextView>(R.id.edu_description).text.toString())
        edu.findViewById<TextView>(button).performClick()
    }

    /**
     * single() throws unless the server returns exactly one result for the board.
     */
    private fun boardVersion() = FlapClient.client.getBoardInfo("board-1").toBlocking().first().results.single().version

    @Test
    fun optOutAsksThenTheServerTakesTheTopicOutOfTheBoardAndTheItemGoes() {
        val topic = followedTopic()
        val item = topic.items[0]
        // Read before optOut, so version + 1 later shows exactly one change on the server.
        val version = boardVersion()

        BoardHelper.optOut(activity, board("board-1"), item, FeedSectionLink("sid/topic/science"), "Science")
        chooseRemove(R.id.edu_action_primary)

        // The item leaving the topic is the sign the removal finished.
        await { topic.findItemById(item.id) == null }
        assertEquals(version + 1, boardVersion())
    }

    @Test
    fun cancellingSendsNothingAndAFailedRequestSaysSo() {
        val topic = followedTopic()
        val item = topic.items[0]
        val version = boardVersion()

        BoardHelper.optOut(activity, board("board-1"), item, FeedSectionLink("sid/topic/science"), "Science")
        chooseRemove(R.id.edu_action_secondary)
        // Runs anything the cancel tap posted before checking that nothing changed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(version, boardVersion())
        assertNotNull(topic.findItemById(item.id))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // A board the server does not know: its info has no results, and the error dialog shows.
        BoardHelper.optOut(activity, board("board-9"), item, FeedSectionLink("sid/topic/science"), "Science")
        chooseRemove(R.id.edu_action_primary)
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The unknown board is reported with the network_offline message, and the item stays.
        assertEquals(activity.getString(R.string.network_offline), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertNotNull(topic.findItemById(item.id))
    }
}
