/*
 * Builds action sheets for a section. Each show*Guide function passes a string resource for the
 * section's kind to showGuide, which puts the section's title and that kind in a first row and
 * then adds rows by what the section is. showCoverMagazineOptions builds a separate sheet with an
 * invite row and a delete row. Each sheet is built and shown on the spot, and nothing is kept
 * between calls.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActivityUtil
import flipboard.util.ShareHelper

/*
 * The guide sheets that a tap on a section's masthead opens, by the kind of section: the section's
 * title and kind over what its kind offers (a magazine's contributors; a person's magazines).
 */

fun showContentGuide(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) =
        showGuide(activity, section, navFrom, R.string.guide_content)

fun showBoardGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showGuide(activity, section, navFrom, R.string.guide_board)

fun showMagazineGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showGuide(activity, section, navFrom, R.string.guide_magazine)

fun showTopicGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showGuide(activity, section, navFrom, R.string.guide_topic)

fun showProfileGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showGuide(activity, section, navFrom, R.string.guide_profile)

fun showDefaultGuide(activity: FlipboardActivity, section: Section, navFrom: String) = showGuide(activity, section, navFrom, R.string.guide_default)

/** The options of a magazine the user owns: invite contributors, or delete it. */
fun showCoverMagazineOptions(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    ActionSheet.create(activity)
            .addAction(activity.getString(R.string.invite_contributors)) { ShareHelper.loadMagazineShareInfo(activity, section, navFrom) }
            .addAction(activity.getString(R.string.delete_magazine)) {
                // Deletion targets meta2.magazineTarget when it is set, and otherwise falls back
                // to the section's own id.
                ShareHelper.deleteMagazine(activity, section.meta2.magazineTarget ?: section.sectionId)
            }
            .show()
}

private fun showGuide(activity: FlipboardActivity, section: Section, navFrom: String, kind: Int) {
    // The first row shows the title (an empty string when there is none) above the kind's text,
    // and its action does nothing.
    val sheet = ActionSheet.create(activity)
            .addAction(section.displayTitle ?: "", activity.getString(kind)) { }
    // The two checks are independent, so a section that is both a magazine and a profile gets both
    // extra rows, in this order.
    if (section.isMagazine) {
        sheet.addAction(activity.getString(R.string.invite_contributors)) { ShareHelper.loadMagazineShareInfo(activity, section, navFrom) }
    }
    if (section.isFlipboardProfile) {
        sheet.addAction(activity.getString(R.string.profile_magazines)) { ActivityUtil.showMagazines(activity, section, navFrom) }
    }
    sheet.show()
}
