/*
 * Exercises the flip sheet against a local FlapServer. Each test signs a user in, fetches an item
 * from a section, opens the sheet through SocialHelper.showFlipSheet, and then checks the tiles,
 * the effect of taps and what the server holds afterwards. The companion starts one server for the
 * class. The init block stores its URL and marks the network connected before the activity
 * property is built. Sign-in, fetches, flips and uploads all finish asynchronously, so the helpers
 * wait with await on a flag or on server state instead of reading results at once.
 */
package flipboard.gui

import android.Manifest
import android.app.Activity
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.create_magazine.magazineIdKey
import flipboard.io.NetworkManager
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServicesManager
import flipboard.stubs.server.FlapServer
import flipboard.toolbox.AndroidUtil
import flipboard.util.AccountHelper
import flipboard.util.AccountHelperTest.Companion.await
import flipboard.util.SocialHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The flip sheet over a screen, on the server stand-in: the magazines to flip into, flipping, and making a magazine. */
@RunWith(RobolectricTestRunner::class)
class FlipSheetTest {
    companion object {
        private val server = FlapServer()
        private val base = "http://localhost:" + server.start(0)
    }

    init {
        FlipboardManager.instance.settingsPreferences.edit().putString("server_baseurl", base).commit()
        NetworkManager.updateConnectionState(true, false, true)
    }

    /**
     * This is declared after the init block, so the activity starts with the server URL already
     * stored.
     */
    private val activity: FlipboardActivity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    /**
     * Hands a listener to the given sign-in call and waits until it reports success. A failed
     * login throws AssertionError with the message from inside the callback.
     */
    private fun signIn(call: (AccountHelper.LoginResultListener) -> Unit) {
        var done = false
        call(object : AccountHelper.LoginResultListener {
            override fun onLoginSucceeded(signInMethod: AccountHelper.SignInMethod, hasToc: Boolean, userCredential: AccountHelper.UserCredential?) {
                done = true
            }

            override fun onLoginFailed(errorMessage: String?) {
                throw AssertionError(errorMessage)
            }
        })
        await { done }
    }

    private fun signInReader() = signIn { AccountHelper.signInFlipboard("reader@mail.example", "reader-pass", null, it) }

    /** The first item of the section, as the server gives it. */
    private fun fetchItem(sectionId: String): Pair<Section, FeedItem> {
        // Builds a new Section for each call and waits for items, so items[0] exists when the
        // function returns.
        val section = Section(sectionId, "topic", null, "flipboard", null, false)
        section.fetchNew()
        await { section.hasItems() }
        return section to section.items[0]
    }

    private fun showSheet(section: Section?, item: FeedItem): BottomSheetDialog {
        SocialHelper.showFlipSheet(activity, null, section, item, "layout")
        // The cast requires the latest dialog to be a BottomSheetDialog.
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        // Idling the main looper lays out the magazine grid, so its tiles can be read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return dialog
    }

    private fun grid(dialog: BottomSheetDialog) = dialog.findViewById<RecyclerView>(R.id.magazine_grid_recycler_view)

    private fun tiles(dialog: BottomSheetDialog): List<View> {
        val grid = grid(dialog)
        // Sorting by adapter position makes index i the i-th item of the grid.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.sortedBy { grid.getChildAdapterPosition(it) }
    }

    /**
     * Header rows have header_text_view and no title_text, so the elvis falls back to the header's
     * text.
     */
    private fun titles(dialog: BottomSheetDialog) = tiles(dialog).map {
        (it.findViewById<TextView>(R.id.title_text) ?: it.findViewById(R.id.header_text_view)).text.toString()
    }

    /**
     * Only tiles with a title_text can match, and first throws if no tile has the title.
     */
    private fun tile(dialog: BottomSheetDialog, title: String) = tiles(dialog).first { it.findViewById<TextView>(R.id.title_text)?.text?.toString() == title }

    /** The items of a magazine as the server now gives them. */
    private fun magazineItems(remoteid: String): List<FeedItem> {
        // A new Section on each call re-reads the server's current state. Waiting only until
        // updating is false means an empty magazine yields an empty list.
        val magazine = Section(remoteid, "magazine", null, "flipboard", null, false)
        magazine.fetchNew()
        await { !magazine.updating.get() }
        return magazine.items
    }

    @Test
    fun theSheetOffersTheUsersAndContributorMagazinesInTwoColumns() {
        signInReader()
        val (section, item) = fetchItem("sid/topic/technology")
        val dialog = showSheet(section, item)

        val own = FlipboardManager.instance.user.getMagazines().map { it.title }
        assertEquals("Weekend Travel", own[0])
        // The order is the user's magazines first, then the header, then the magazines the user
        // contributes to.
        assertEquals(own + listOf("Magazines you contribute to", "Old Map"), titles(dialog))
        val header = tiles(dialog)[own.size]
        val contributed = tiles(dialog).last()
        val weekend = tiles(dialog)[0]
        // Two columns: the header takes a whole line, each tile half of one, spaced by the decoration.
        assertEquals(0, weekend.top)
        assertTrue(header.top >= weekend.bottom && header.width > weekend.width)
        // Lines after the first are spaced 2 dp below the one above, which here is the header's
        // full-width line.
        assertEquals(header.bottom + AndroidUtil.dpToPx(2f, activity), contributed.top)
        // Tiles are square: each is as tall as its half-line is wide.
        assertEquals(weekend.width, weekend.height)
        // Another user's magazine names its author.
        assertEquals("By Another Reader", contributed.findViewById<TextView>(R.id.subtitle_text).text.toString())
        assertEquals(View.VISIBLE, contributed.findViewById<View>(R.id.type_icon).visibility)
        assertEquals(View.GONE, weekend.findViewById<View>(R.id.type_icon).visibility)
        assertEquals(View.GONE, weekend.findViewById<View>(R.id.options_icon).visibility)
        // The reader has no account to post to besides Flipboard: no cross-post toggles.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.flip_share_twitter).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.flip_share_facebook).visibility)
    }

    @Test
    fun aTapOnATileFlipsTheItemWithItsCaptionIntoThatMagazineAndClosesTheSheet() {
        signInReader()
        val (section, item) = fetchItem("sid/topic/technology")
        val dialog = showSheet(section, item)
        dialog.findViewById<EditText>(R.id.flip_into_caption).setText("Worth a read, @another_reader")

        tile(dialog, "Old Map").performClick()

        assertFalse(dialog.isShowing)
        assertEquals("Flipped into Old Map", ShadowToast.getTextOfLatestToast())
        // The new flip is expected at index 0, on top of what the magazine already held, so the
        // wait is for more than one item.
        await { magazineItems("flipboard/magazine%2F2002-old-map").size > 1 }
        val flipped = magazineItems("flipboard/magazine%2F2002-old-map")[0]
        assertEquals(item.sourceURL, flipped.sourceURL)
        assertEquals("Worth a read, @another_reader", flipped.plainText)
    }

    @Test
    fun aNewUsersDefaultMagazineIsMadeOnTheServerFirstAndTheFlipIsSharedToTwitter() {
        // A new user signed in with a Twitter token at first has only a "My Flipboard" tile that
        // is not yet a real magazine.
        signIn { AccountHelper.signInWithSsoToken("twitter", "tw-5", null, true, it) }
        // The Twitter toggle shows only once the twitter service can compose, so the sheet is
        // opened after this wait.
        await { ServicesManager.getServicesById()["twitter"]?.canCompose == true }
        val (section, item) = fetchItem("sid/topic/science")
        val dialog = showSheet(section, item)
        assertEquals(listOf("My Flipboard"), titles(dialog))
        val twitter = dialog.findViewById<FLChameleonToggleButton>(R.id.flip_share_twitter)
        assertEquals(View.VISIBLE, twitter.visibility)
        assertFalse(twitter.isChecked)
        twitter.performClick()
        dialog.findViewById<EditText>(R.id.flip_into_caption).setText("Deep")

        tile(dialog, "My Flipboard").performClick()

        val user = FlipboardManager.instance.user
        // The tap first creates the magazine on the server. Only when a non-placeholder "My
        // Flipboard" appears is the flip added and shared to Twitter once.
        await { user.getMagazines().any { it.title == "My Flipboard" && !it.isDummyMagazine } }
        val made = user.getMagazines().first { !it.isDummyMagazine }
        await { server.count("share:twitter") == 1 }
        assertEquals(item.sourceURL, magazineItems(made.remoteid!!)[0].sourceURL)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aLocalImageIsUploadedBeforeItIsFlipped() {
        signInReader()
        // The permission lets the flip read the local file for upload.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "beach.png")
        file.writeBytes(byteArrayOf(1, 2, 3, 4))
        // The source is a local file path. After the flip it is expected to become a server URL
        // under /v1/static/uploads/ ending in "1-beach.png".
        val item = FeedItem("image").apply { id = "local-1"; sourceURL = file.path }
        val dialog = showSheet(null, item)

        tile(dialog, "Weekend Travel").performClick()

        await { !dialog.isShowing }
        // This waits for any uploaded URL to appear before asserting the exact one.
        await { magazineItems("flipboard/magazine%2F1001-weekend")[0].sourceURL?.startsWith("$base/v1/static/uploads/") == true }
        assertEquals("$base/v1/static/uploads/1-beach.png", magazineItems("flipboard/magazine%2F1001-weekend")[0].sourceURL)
    }

    @Test
    fun theSheetsButtonMakesAMagazineThatThenGetsTheItem() {
        signInReader()
        val (section, item) = fetchItem("sid/topic/technology")
        val dialog = showSheet(section, item)

        // The sheet's button starts the create-magazine screen for a result. Its intent is taken
        // from the shadow and used to build that screen.
        dialog.findViewById<View>(R.id.fab).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CreateCustomMagazineActivity::class.java.name, started.intent.component!!.className)
        assertEquals(2732, started.requestCode)
        val create = Robolectric.buildActivity(CreateCustomMagazineActivity::class.java, started.intent).setup().get()
        create.findViewById<EditText>(R.id.create_magazine_title).setText("Night Skies")
        create.findViewById<View>(R.id.create_magazine_button).performClick()

        // Once the screen finishes, the result carries the new magazine's id. The user then has
        // that magazine, the sheet is closed and the item arrives in it.
        await { create.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        val remoteid = shadowOf(create).resultIntent.getStringExtra(magazineIdKey)
        assertEquals("flipboard/magazine%2F1001-night-skies", remoteid)
        assertNotNull(FlipboardManager.instance.user.getMagazine(remoteid))
        assertFalse(dialog.isShowing)
        await { magazineItems(remoteid!!).isNotEmpty() }
        assertEquals(item.sourceURL, magazineItems(remoteid!!)[0].sourceURL)
    }

    @Test
    fun anAnonymousUserIsAskedToLogInAndNothingIsFlipped() {
        val (section, item) = fetchItem("sid/topic/technology")
        // The device's user before any sign-in.
        FlipboardManager.instance.switchUser(flipboard.service.User("0"))
        assertTrue(FlipboardManager.instance.user.isReadOnly())
        var finished = false
        // The compose count is taken before the tap, so an unchanged count shows that nothing was
        // posted.
        val composed = server.count("compose")
        // The controller is built directly instead of through the sheet. finished turns true only
        // through its closing callback.
        val controller = FlipUIController(activity, section, item, "layout") { finished = true }
        val weekend = flipboard.model.Magazine().apply { title = "Weekend Travel"; magazineTarget = "magazine/1001-weekend" }

        // For a read-only user, selecting a tile shows the login prompt with flip_login_message
        // instead of flipping or finishing.
        controller.onMagazineSelected(flipboard.gui.section.component.MagazineGridPresenter.MagazineTileItem(weekend))
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertNotNull(activity.supportFragmentManager.findFragmentByTag("login_prompt_magazine_create"))
        assertEquals(activity.getString(R.string.flip_login_message),
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(finished)
        assertEquals(composed, server.count("compose"))
    }
}
