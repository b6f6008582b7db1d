/*
 * Drives MagazineGridPresenter on a RecyclerView inside an AboutActivity, against a local
 * FlapServer whose address is written into the settings before any request is made. show() signs
 * the reader in and makes sure they hold two magazines. It then builds the presenter, feeds it the
 * magazines, the contributor magazines and the boards, and idles the main looper so the rows get
 * laid out. shown() and titles() read the rows back in adapter order, drag() and the option sheets
 * change the grid, and serverOrder() re-fetches userInfo to check that a change reached the
 * server. The server and the signed-in user are shared by all tests, so the tests that reorder
 * magazines put the order back.
 */
package flipboard.gui.section.component

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import flipboard.io.NetworkManager
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.stubs.server.FlapServer
import flipboard.util.AccountHelperTest
import flipboard.util.AccountHelperTest.Companion.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The grid of the signed-in reader's magazines and boards, on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MagazineGridPresenterTest {
    /**
     * One server per test class, held in the companion and so shared by every test instance; a
     * magazine created or deleted in one test is still there, or gone, in the next. The value
     * returned by start(0) is the port in base.
     */
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    /**
     * Property initializers and init blocks run in declaration order, so this runs before the
     * activity field below is built, and the activity and every client call already use base.
     */
    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private lateinit var grid: RecyclerView
    /**
     * Last value passed to the presenter's count callback; it stays -1 until the presenter reports
     * one.
     */
    private var count = -1

    /**
     * Can be called by every test: it creates "Lakes" only when the reader lacks it, as after the
     * delete test, then refetches and waits until the user holds two magazines.
     */
    private fun signInWithTwoMagazines(): User {
        AccountHelperTest.signIn("sample_reader")
        val user = FlipboardManager.instance.user
        if (user.getMagazines().none { it.title == "Lakes" }) {
            // toBlocking().first() waits for the create call to finish, so the refetch below
            // already sees Lakes.
            FlapClient.client.createMagazine("Lakes", null, "private", null).toBlocking().first()
            user.fetchMagazines()
            await { user.getMagazines().size == 2 }
        }
        return user
    }

    private fun show(draggable: Boolean, optionsEnabled: Boolean): MagazineGridPresenter {
        val user = signInWithTwoMagazines()
        grid = RecyclerView(activity)
        val presenter = MagazineGridPresenter(grid, draggable, optionsEnabled) { count = it }
        activity.setContentView(grid, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The boards come straight from the server, not from the user object.
        presenter.updateMagazines(user.getMagazines(), user.contributorMagazines, FlapClient.client.getAllBoards().toBlocking().first().results)
        // The adapter update and the layout are posted, so the looper is idled before any row is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return presenter
    }

    /**
     * Child order follows layout, not the adapter, so children are sorted by adapter position;
     * only rows attached to the grid are included.
     */
    private fun shown(): List<View> = (0 until grid.childCount).map { grid.getChildAt(it) }.sortedBy { grid.getChildAdapterPosition(it) }

    /**
     * Header rows have no title_text, so their header text is used; "Magazines you contribute to",
     * for example, is listed as a header row.
     */
    private fun titles() = shown().map { (it.findViewById<TextView>(R.id.title_text) ?: it.findViewById(R.id.header_text_view)).text.toString() }

    private fun touch(action: Int, view: View, downTime: Long) {
        // Touches the centre of view; left and top are relative to grid for its direct children,
        // and all events of one gesture share downTime.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, view.left + view.width / 2f, view.top + view.height / 2f, 0)
        grid.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Long-presses [from], moves the finger onto [to] and lifts it there. */
    private fun drag(from: View, to: View) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, from, down)
        // Advancing the clock past the long-press timeout before the finger moves makes the
        // gesture a long press rather than a scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(MotionEvent.ACTION_MOVE, to, down)
        touch(MotionEvent.ACTION_UP, to, down)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the order from a fresh userInfo call, so it shows what the server stored rather than
     * the grid's local state.
     */
    private fun serverOrder() = FlapClient.client.userInfo().toBlocking().first().magazines!!.map { it.title }

    @Test
    fun showsTheMagazinesAndBoardsScrollsToOneAndMovesAMagazineByDrag() {
        val presenter = show(draggable = true, optionsEnabled = false)
        assertEquals(listOf("Weekend Travel", "Lakes", "Magazines you contribute to", "Old Map", "Smart magazines", "My Tech Board"), titles())
        val board = shown().last()
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.type_icon).visibility)
        // Lakes was created "private", so only its tile shows the private icon.
        assertEquals(View.VISIBLE, shown()[1].findViewById<View>(R.id.private_icon).visibility)
        assertEquals(View.GONE, shown()[0].findViewById<View>(R.id.private_icon).visibility)

        // scrollToRemoteId accepts a board id as well as a magazine id and brings the matching row
        // to the top of the grid.
        presenter.scrollToRemoteId("sid/board/board-1")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("My Tech Board", titles().first())
        presenter.scrollToRemoteId("flipboard/magazine%2F1001-weekend")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Weekend Travel", titles().first())

        // Dragging the second tile onto the first swaps the two own magazines on screen; the
        // server is updated asynchronously, so its order is polled with await.
        drag(shown()[1], shown()[0])

        assertEquals(listOf("Lakes", "Weekend Travel"), titles().take(2))
        await { serverOrder() == listOf("Lakes", "Weekend Travel") }
        // Back again, so that the reader's order is as it was.
        drag(shown()[1], shown()[0])
        await { serverOrder() == listOf("Weekend Travel", "Lakes") }
    }

    @Test
    fun anotherUsersMagazineAndAGridWithoutDragStayInPlace() {
        show(draggable = true, optionsEnabled = false)
        // Row 3 is "Old Map", a magazine the reader only contributes to; dragging it onto the
        // first tile leaves the order unchanged.
        drag(shown()[3], shown()[0])
        assertEquals(listOf("Weekend Travel", "Lakes"), titles().take(2))

        // A second show() builds a new grid and presenter with dragging off, so the same drag
        // changes neither the grid nor the server.
        show(draggable = false, optionsEnabled = false)
        drag(shown()[1], shown()[0])
        assertEquals(listOf("Weekend Travel", "Lakes"), titles().take(2))
        assertEquals(listOf("Weekend Travel", "Lakes"), serverOrder())
    }

    @Test
    fun theOptionsOfAnOwnMagazineMoveItFirstOrDeleteItOnTheServer() {
        show(draggable = false, optionsEnabled = true)
        val lakes = shown()[1]
        assertEquals(View.VISIBLE, lakes.findViewById<View>(R.id.options_icon).visibility)

        lakes.findViewById<View>(R.id.options_icon).performClick()
        // The options icon opens a bottom sheet; mapNotNull skips any container row that has no
        // action title.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val container = sheet.findViewById<ViewGroup>(R.id.container)
        val actions = (0 until container.childCount).mapNotNull { container.getChildAt(it).findViewById<TextView>(R.id.action_title)?.text?.toString() }
        // The server put the magazine among its maker's sections.
        assertEquals(listOf("Move to the first place", "Delete Lakes", "Unfollow Lakes"), actions)

        // Delete first asks for confirmation; only the positive button of that dialog sends the
        // delete.
        container.getChildAt(actions.indexOf("Delete Lakes")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete the magazine Lakes and all that was flipped into it?", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        val user = FlipboardManager.instance.user
        // The user's magazine list updates asynchronously, so the test waits for Lakes to leave it
        // before asking the server.
        await { user.getMagazines().none { it.title == "Lakes" } }
        assertEquals(listOf("Weekend Travel"), serverOrder())
    }

    @Test
    fun theOptionsOfADraggedMagazineActOnItWhereItNowIs() {
        show(draggable = true, optionsEnabled = true)
        drag(shown()[1], shown()[0])
        assertEquals(listOf("Lakes", "Weekend Travel"), titles().take(2))

        // Opens the tile's sheet and returns its container with one entry per row, null where a
        // row has no title, so list indexes match child positions.
        fun options(tile: View): Pair<ViewGroup, List<String?>> {
            tile.findViewById<View>(R.id.options_icon).performClick()
            val container = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.container)
            return container to (0 until container.childCount).map { container.getChildAt(it).findViewById<TextView>(R.id.action_title)?.text?.toString() }
        }
        // Lakes, now first, can't move to the first place; Weekend Travel, now second, moves back there.
        assertEquals(listOf("Delete Lakes", "Unfollow Lakes"), options(shown()[0]).second.filterNotNull())
        ShadowDialog.getLatestDialog().dismiss()
        val (container, actions) = options(shown()[1])
        // Index 1 holds the delete entry because Weekend Travel, now second, is offered the move
        // entry first.
        assertEquals("Delete Weekend Travel", actions[1])
        container.getChildAt(actions.indexOf("Move to the first place")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Weekend Travel", "Lakes"), titles().take(2))
        await { serverOrder() == listOf("Weekend Travel", "Lakes") }
    }

    @Test
    fun aRemovedBoardLeavesTheGridAndTheCount() {
        show(draggable = false, optionsEnabled = false)
        val user = FlipboardManager.instance.user
        // Only the event is posted, built from the server's first board wrapped in a Section; the
        // board itself is not deleted on the server.
        user.eventBus.post(User.UserEvent(User.Message.BOARD_REMOVED, user, Section(FlapClient.client.getAllBoards().toBlocking().first().results[0])))
        shadowOf(Looper.getMainLooper()).idle()

        // After the only board listed leaves, the presenter reports 0 through its count callback.
        assertEquals(0, count)
        assertTrue(titles().none { it == "My Tech Board" })
    }
}
