package flipboard.activities

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.section.SectionViewFragment

/**
 * Shows the section named by the "extra_section_id" extra on its own screen, in a [SectionViewFragment].
 */
class SectionActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = View.generateViewId()
        setContentView(container)
        val fragment = SectionViewFragment.newInstance(intent.getStringExtra("extra_section_id").orEmpty(),
                intent.getStringExtra("extra_nav_from").orEmpty(), intent.getBooleanExtra("extra_is_magazine", false))
        supportFragmentManager.beginTransaction().add(container.id, fragment, "section").commit()
        // A section never fetched yet (it has no items) is fetched on opening.
        flipboardManager.user.findSection(fragment.sectionId)?.takeIf { !it.hasItems() }?.fetchNew()
    }

    override fun getPageName() = "section"
}
