package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionViewFragment
import flipboard.util.Callback

/**
 * After a relogin, the open section screen (its SectionViewFragment, tagged "section") fetches its
 * section again, which the account may now read.
 */
internal object ReloginCallback : Callback<FlipboardActivity> {
    override fun call(result: FlipboardActivity) {
        // If no section screen is open under the tag "section", there is nothing to fetch again.
        val fragment = result.supportFragmentManager.findFragmentByTag("section") as? SectionViewFragment ?: return
        // A section no longer among the user's sections is skipped. Passing true makes the fetch
        // post FETCH_TRIGGERED.
        FlipboardManager.instance.user.findSection(fragment.sectionId)?.fetchNew(true)
    }
}
