/*
 * Lets the user create a magazine and hands its id back to the caller. launch starts the screen
 * for a result with the type, the add-to-home flag and the source; create checks the title, asks
 * FlapClient to create a public or private magazine on the io scheduler, and handles the answer on
 * the main thread. A good answer adds the magazine to the user, logs it, optionally adds it as a
 * home section, posts MagazineAddedEvent and returns RESULT_OK with the id; any failure shows an
 * error and leaves the screen open for another try.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.io.UserDataCache
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.FlipboardUtil
import flipboard.util.bindActivity

/**
 * These keys name extras of both the launching intent and the result intent.
 */
val magazineIdKey = "magazine_id"
val magazineWasGroupKey = "magazine_was_group"
val addToHomeKey = "add_to_home"
val magazineTypeKey = "magazine_type"

/**
 * Makes a magazine: the user gives its title, a description and whether it is private, and the
 * server makes it. The new magazine is the user's at once (UserDataCache's bus tells of it), is
 * added to the user's sections when the extra add_to_home asks for it, and the result names it
 * (magazine_id, magazine_was_group).
 */
class CreateCustomMagazineActivity : FlipboardActivity() {
    enum class Type { Magazine, Group }

    /**
     * Read from the intent on each use: a missing extra means Magazine, and a name that is no Type
     * constant makes valueOf throw.
     */
    private val type: Type
        get() = intent.getStringExtra(magazineTypeKey)?.let { Type.valueOf(it) } ?: Type.Magazine

    override fun getPageName() = "create_magazine"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_magazine)
        findViewById<android.view.View>(R.id.create_magazine_button).setOnClickListener { create() }
    }

    private fun create() {
        val title = findViewById<EditText>(R.id.create_magazine_title).text.toString().trim()
        val description = findViewById<EditText>(R.id.create_magazine_description).text.toString().trim()
        val isPrivate = findViewById<CheckBox>(R.id.create_magazine_private).isChecked
        // A title that is empty after trimming stops here, before any request.
        if (title.isEmpty()) {
            FLToast.showError(this, getString(R.string.create_magazine_title_missing))
            return
        }
        val navFrom = intent.getStringExtra(navFromKey)
        // An empty description is sent as null, and the checkbox becomes "private" or "public".
        FlapClient.client.createMagazine(title, description.ifEmpty { null }, if (isPrivate) "private" else "public", null)
                .subscribeOnIo()
                .observeOnMain()
                .bindActivity(this)
                .subscribe({ response ->
                    val magazine = response["magazine"]?.let { JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(it), Magazine::class.java) }
                    // The response's magazine map was turned into a Magazine by writing it back to
                    // JSON and reading that as the class.
                    val remoteid = magazine?.remoteid
                    // Success needs the flag to be exactly true, a parsed magazine and its
                    // remoteid; otherwise the server's errormessage is shown, or the generic error
                    // when there is none.
                    if (response["success"] != true || magazine == null || remoteid == null) {
                        FLToast.showError(this, response["errormessage"] as? String ?: getString(R.string.error_generic))
                        return@subscribe
                    }
                    val user = FlipboardManager.instance.user
                    user.addMagazine(magazine)
                    FlipboardUtil.logMagazineCreated(magazine, navFrom)
                    if (intent.getBooleanExtra(addToHomeKey, false)) {
                        // The home section takes the remoteid as its id and the privacy chosen on
                        // this screen.
                        user.addSection(Section(remoteid, magazine.feedType, magazine.title, magazine.service, magazine.imageURL, isPrivate), true, true, navFrom, null)
                    }
                    // Posted after the user and sections are updated, so listeners of the bus see
                    // the magazine already added.
                    UserDataCache.eventBus.post(UserDataCache.UserDataCacheEvent.MagazineAddedEvent(remoteid))
                    // The result echoes the requested add_to_home flag and whether a Group was
                    // asked for.
                    setResult(Activity.RESULT_OK, Intent().putExtra(magazineIdKey, remoteid).putExtra(magazineWasGroupKey, type == Type.Group).putExtra(addToHomeKey, intent.getBooleanExtra(addToHomeKey, false)))
                    finish()
                }, {
                    // A request that fails outright shows the generic error and keeps the screen
                    // open.
                    FLToast.showError(this, getString(R.string.error_generic))
                })
    }

    companion object {
        private const val navFromKey = "nav_from"

        /** Opens the screen for a magazine of [type]; the answer comes to [activity] with [requestCode]. */
        @JvmStatic
        fun launch(activity: Activity, type: Type, addToHome: Boolean, navFrom: String, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CreateCustomMagazineActivity::class.java)
                    .putExtra(magazineTypeKey, type.name)
                    .putExtra(addToHomeKey, addToHome)
                    .putExtra(navFromKey, navFrom), requestCode)
        }
    }
}
