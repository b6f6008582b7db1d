package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ShareHelper

/*
 * The section actions of the carousel's sheets and the usage events of board editing.
 */

/** Logs an edit of [section] of [type]: [success] 1 when it was saved, 0 when it failed. */
fun logEditEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, success: Int) {
    // One event for each edit attempt, whether it succeeded or failed.
    UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, type)
            .set(UsageEvent.CommonEventData.section_id, section.sectionId)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
}

/** Logs that the sources of a board (its [subsections]) were shown for editing. */
fun logSectionContentGuideUsage(navMethod: UsageEvent.MethodEventData, navFrom: String, subsections: List<*>?) {
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, UsageEvent.MethodEventData.content_guide)
            .set(UsageEvent.CommonEventData.method, navMethod)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.number_items, subsections?.size ?: 0)
            .submit()
}

/** The actions every section's sheet ends with: remove it from the user's home. */
fun ActionSheet.addSectionActions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val user = FlipboardManager.instance.user
    // Offered only when the section is among the user's own sections.
    if (user.findSection(section.sectionId) != null) {
        addAction(activity.getString(R.string.remove_from_home)) {
            user.unfollow(section, navFrom, null)
        }
    }
}

/** A magazine's options in the carousel's overflow menu: invite contributors to it. */
fun ActionSheet.addMagazineCarouselOverflowOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    addAction(activity.getString(R.string.magazine_invite_contributors)) {
        ShareHelper.loadMagazineShareInfo(activity, section, navFrom)
    }
}
