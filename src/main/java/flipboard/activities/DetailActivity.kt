package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.RemoteWatchedFile
import flipboard.service.Section
import flipboard.service.ServicesManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.util.FLWebViewClient
import flipboard.util.MeteringHelper
import flipboard.util.bindActivity

/**
 * The item screen: the item extra_current_item of the section extra_section_id, with its title and
 * its page (sourceURL) in an [FLWebView]. Unless extra_single_item is set, the section's other
 * items are listed under it, and a tap on one shows that one. A metered item's read is counted
 * (MeteringHelper), and the screen shows the metering footer and the access type; without access
 * the page is not loaded. Back returns to the section with RESULT_OK, the result that
 * REQUEST_CODE_ITEM asks for. The section's items are fetched when the item is not among them.
 */
class DetailActivity : FlipboardActivity() {
    private lateinit var webView: FLWebView

    override fun getPageName() = "detail"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_item)
        webView = findViewById(R.id.detail_web_view)
        // Set first, so RESULT_OK comes back even when the screen finishes early or is closed with
        // back.
        setResult(Activity.RESULT_OK)
        // Without a section id the screen closes at once.
        val sectionId = intent.getStringExtra("extra_section_id") ?: return finish()
        val itemId = intent.getStringExtra("extra_current_item")
        val user = FlipboardManager.instance.user
        // Looks first in the user's sections, then the cover stories section when its id matches.
        // Otherwise it makes a new section for the id, whose items then come from a fetch.
        val section = user.findSection(sectionId) ?: user.coverStoriesSection.takeIf { it.sectionId == sectionId }
                ?: Section(sectionId, Section.DEFAULT_TYPE, null, "flipboard", null, false)
        // When the item is not among the section's items, the section is fetched; the screen
        // finishes if the item is still missing.
        showItemOnceFetched(section, { findItem(it, itemId) }) { show(section, it) }
    }

    private fun show(section: Section, item: FeedItem) {
        findViewById<TextView>(R.id.detail_title).text = item.title
        // How a service meters is in the services file; until it has loaded, a metered item waits for it.
        val services = FlipboardManager.instance.getRemoteWatchedFile("services.json")
        // Waits only when no services are loaded and there is no local copy of the file; otherwise
        // it goes on with what is there.
        if (item.meteringEnabled && ServicesManager.getServicesById().isEmpty() && !services.localFile().exists()) {
            // first(): show runs once on the file's next update; bindActivity drops the wait if
            // the screen goes away.
            services.observeUpdates().first().observeOnMain().bindActivity(this)
                    .subscribe(object : ObserverAdapter<RemoteWatchedFile>() {
                        override fun onNext(t: RemoteWatchedFile) = show(section, item)
                    })
            return
        }
        // The access type is read before the read is recorded.
        val access = MeteringHelper.getAccessType(this, item)
        if (item.meteringEnabled) {
            // The footer counts this item ahead of its read, so it is read before the read is recorded.
            show(R.id.detail_metering_footer, MeteringHelper.getMeteringFooter(this, item)?.meterMessage)
            show(R.id.detail_access_type, access.name)
            // With no access, the read is not counted.
            if (access != MeteringHelper.AccessType.NONE) MeteringHelper.recordArticleRead(this, item)
        }
        webView.webViewClient = FLWebViewClient(this, item)
        // Items without a sourceURL load no page.
        if (access != MeteringHelper.AccessType.NONE) item.sourceURL?.let { webView.loadUrl(it) }
        val list = findViewById<ViewGroup>(R.id.detail_items)
        // Cleared because show runs again for each tapped item.
        list.removeAllViews()
        if (!intent.getBooleanExtra("extra_single_item", false)) {
            // Leaves out the item shown, items without a page, section items and status items.
            for (other in section.items.filter { it.id != item.id && it.sourceURL != null && !it.isSection && !it.isStatus }) {
                val row = layoutInflater.inflate(R.layout.detail_item_row, list, false) as TextView
                row.text = other.title
                row.setOnClickListener { show(section, other) }
                list.addView(row)
            }
        }
    }

    /** The item [id] among the section's items or the items of its groups (the widget shows those too). */
    private fun findItem(section: Section, id: String?): FeedItem? =
            section.findItemById(id) ?: section.items.flatMap { it.items.orEmpty() }.firstOrNull { it.id == id }

    /** Shows [text] in the view [id], or hides the view when there is none. */
    private fun show(id: Int, text: String?) {
        val view = findViewById<TextView>(id)
        view.text = text
        // A null text hides the view rather than showing it empty.
        view.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
