package flipboard.gui.board

// The board options that gui/board/BoardHelper.kt (still in pending-sources.txt, brought in by the
// home carousel's issue) defines in full. Until that file compiles, these plain forms let the
// magazine grid's menu work; this file goes when BoardHelper.kt comes into the build.

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/** The board's options: taking it off the user's sections (listeners hear BOARD_REMOVED). */
fun showTocBagBoardOptions(flipboardActivity: FlipboardActivity, section: Section,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addSectionActions(flipboardActivity, section, navMethod, navFrom)
    sheet.show()
}

/** The board's customisation: here, its section actions. */
fun showCustomizationSheet(activity: FlipboardActivity, section: Section,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {
    showTocBagBoardOptions(activity, section, navMethod, navFrom)
}

/** Adds the action that takes [section] off the user's sections; listeners hear BOARD_REMOVED. */
fun ActionSheet.addSectionActions(activity: FlipboardActivity, section: Section,
                                  navMethod: UsageEvent.MethodEventData, navFrom: String) {
    addAction(Format.format(activity.getString(R.string.section_option_unfollow_format), section.displayTitle)) {
        val user = FlipboardManager.instance.user
        user.findSection(section.sectionId)?.let { user.removeSection(it, true, true, navFrom) }
        user.eventBus.post(User.UserEvent(User.Message.BOARD_REMOVED, user, section))
    }
}
