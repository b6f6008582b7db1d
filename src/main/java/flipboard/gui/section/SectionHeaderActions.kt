package flipboard.gui.section

import android.support.v7.widget.Toolbar
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextIntf
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Observer
import flipboard.util.ActivityUtil
import flipboard.util.ShareHelper

/**
 * The toolbar's web-link entries: a tap on one opens the URL that [actions] keeps under the hash
 * of its title. Other entries are left to the other listeners.
 */
fun applyHeaderToolbarListener(page: SectionPage, actions: Map<Int, String>): Toolbar.OnMenuItemClickListener =
        Toolbar.OnMenuItemClickListener { menuItem ->
            val url = actions[menuItem.title.toString().hashCode()]
            if (url != null) {
                ActivityUtil.openUrl(page.context, url, null, page.section)
            }
            url != null
        }

/**
 * Keeps the page's toolbar title showing the section's title: each time the section has been
 * updated, the title is set again on the main thread. Returns the observer, which the page keeps.
 */
fun applyHeaderObserver(titleTextView: FLTextIntf, page: SectionPage, mastheadClickListener: View.OnClickListener,
                        lightBackground: Boolean, dividersEnabled: Boolean, followEnabled: Boolean, user: User): Observer<Section, Section.Message, Any?> {
    val observer = Observer<Section, Section.Message, Any?> { section, message, _ ->
        if (message == Section.Message.END_UPDATE) {
            FlipboardManager.instance.runOnMainThread(Runnable { titleTextView.setText(section.displayTitle) })
        }
    }
    page.section.addObserver(observer)
    return observer
}

/** The chevron beside the toolbar's title does what a tap on the title does. */
fun applyHeaderIconListener(titleContainer: View): View.OnClickListener = View.OnClickListener { titleContainer.performClick() }

/** Contributing to a magazine: the user invites contributors by email with the magazine's link. */
fun showContributeOptions(activity: FlipboardActivity, section: Section) {
    ShareHelper.loadMagazineShareInfo(activity, section, "layout")
}

/** The server asked the user to invite contributors to the magazine: the same invite as Contribute. */
fun handleInviteToContribute(activity: FlipboardActivity, section: Section, invite: String?) {
    ShareHelper.loadMagazineShareInfo(activity, section, "invite_to_contribute")
}
