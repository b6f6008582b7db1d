package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityUtil

/**
 * A list of sections to open: the user's sections (the content guide), or a person's magazines
 * or favorites. A tap on one opens it.
 */
class ContentDrawerTabletActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Each entry is a remote id and a title that may be null.
        for ((remoteid, title) in entries(intent.getStringExtra(EXTRA_LIST), intent.getStringExtra(EXTRA_USER_ID))) {
            list.addView(TextView(this).apply {
                // Entries without a title show their remote id.
                text = title ?: remoteid
                textSize = 18f
                setPadding(32, 24, 32, 24)
                setOnClickListener {
                    val user = FlipboardManager.instance.user
                    // Opens the user's own section when it has one; otherwise a new Section made
                    // from the remote id and title.
                    ActivityUtil.openSection(this@ContentDrawerTabletActivity, user.findSection(remoteid)
                            ?: Section(remoteid, null, title, null, null, false), navFrom)
                }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    /** The remote ids and titles to list: only the signed-in user's own magazines and sections are known here. */
    private fun entries(kind: String?, userid: String?): List<Pair<String, String?>> {
        val user = FlipboardManager.instance.user
        // A null userid means the signed-in user.
        val own = userid == null || userid == user.uid
        // LIST_SECTIONS, LIST_FAVORITES and any other kind all list the user's sections. Another
        // person's lists are empty, so the screen shows nothing.
        return when {
            !own -> emptyList()
            // Magazines without a remote id are left out.
            kind == LIST_MAGAZINES -> user.getMagazines().mapNotNull { m -> m.remoteid?.let { it to m.title } }
            else -> user.sections.map { it.sectionId to it.displayTitle }
        }
    }

    override fun getPageName(): String? = "content_drawer"

    companion object {
        const val EXTRA_LIST = "extra_list"
        const val EXTRA_USER_ID = "extra_user_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val LIST_SECTIONS = "sections"
        const val LIST_MAGAZINES = "magazines"
        const val LIST_FAVORITES = "favorites"

        fun createIntent(context: Context, list: String, userid: String?, navFrom: String?): Intent =
                Intent(context, ContentDrawerTabletActivity::class.java)
                        .putExtra(EXTRA_LIST, list).putExtra(EXTRA_USER_ID, userid).putExtra(EXTRA_NAV_FROM, navFrom)

        /** The content guide: the user's sections. [section] is the one open now, if any. */
        @JvmStatic
        fun open(activity: FlipboardActivity, section: Section?, navFrom: String?) {
            // Always lists the signed-in user's sections.
            activity.startActivity(createIntent(activity, LIST_SECTIONS, null, navFrom))
        }
    }
}
