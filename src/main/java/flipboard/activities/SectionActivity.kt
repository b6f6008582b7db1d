package flipboard.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.section.SectionViewFragment
import flipboard.io.UserDataCache
import flipboard.service.Section

/**
 * Shows the section named by the "extra_section_id" extra on its own screen, in a [SectionViewFragment].
 */
class SectionActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // The transaction needs a container id to add into, and this view has none of its own.
        container.id = View.generateViewId()
        setContentView(container)
        // A missing extra gives the empty id.
        val sectionId = intent.getStringExtra("extra_section_id").orEmpty()
        // A section that isn't the user's is kept, so that the fragment finds it through the cache.
        val section = flipboardManager.user.findSection(sectionId) ?: UserDataCache.keptSection(sectionId)
                ?: UserDataCache.keepSection(Section(sectionId, null, null, null, null, false))
        // The fragment gets the section by id and finds it through the user or the cache, so the
        // section must be there before this.
        val fragment = SectionViewFragment.newInstance(sectionId, intent.getStringExtra("extra_nav_from").orEmpty(), intent.getBooleanExtra("extra_is_magazine", false))
        supportFragmentManager.beginTransaction().add(container.id, fragment, "section").commit()
        // A section never fetched yet (it has no items) is fetched on opening.
        section.takeIf { !it.hasItems() }?.fetchNew()
    }

    override fun getPageName() = "section"
}
