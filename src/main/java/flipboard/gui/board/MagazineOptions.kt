/*
 * Two menu actions on a Section, both acting on the user from FlipboardManager.instance. Deletion
 * asks for confirmation first, then sends the delete request. It changes the user's magazines,
 * sections and observers only after the server answers, and posts that work to the main thread.
 * The follow option chooses between follow and unfollow from the user's state when the sheet is
 * built, not when the option is tapped.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet

/**
 * Asks whether to delete the user's [magazine]; on yes the server deletes it, the user loses it
 * and its [section], and the user's observers hear MAGAZINE_REMOVED.
 */
fun showUserMagazineOptions(activity: FlipboardActivity, section: Section, magazine: Magazine,
                            navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = FLAlertDialogFragment()
    dialog.message = Format.format(activity.getString(R.string.delete_magazine_confirm_format), magazine.title)
    dialog.setPositiveButton(R.string.delete_magazine_button)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.listener = object : FLDialogAdapter() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            val manager = FlipboardManager.instance
            val user = manager.user
            // With no magazineTarget, the elvis return leaves onPositiveClicked before anything is
            // sent, so nothing is deleted and no error is shown.
            manager.DeleteMagazineRequest(user).send(magazine.magazineTarget ?: return, object : Flap.TypedResultObserver<Map<String, Any>> {
                override fun onResult(result: Map<String, Any>) {
                    // The local changes run through runOnMainThread, whichever thread delivers the
                    // result.
                    manager.runOnMainThread(Runnable {
                        // Matches by remoteid, so every entry with that id is removed; if there is
                        // none, the list is left unchanged.
                        user.magazines.removeAll { it.remoteid == magazine.remoteid }
                        user.findSection(section.sectionId)?.let { user.removeSection(it, false, true, navFrom) }
                        // Observers hear MAGAZINE_REMOVED only after both removals, so they
                        // already see the magazine and its section gone.
                        user.notifyObservers(User.Message.MAGAZINE_REMOVED, magazine)
                        UsageEvent.create(UsageEvent.EventAction.unwanted, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.magazine_id, magazine.remoteid)
                                .set(UsageEvent.CommonEventData.method, navMethod)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                    })
                }

                // The server's message is ignored; local state stays as it was and a generic error
                // dialog is shown instead.
                override fun onError(message: String) {
                    manager.runOnMainThread(Runnable {
                        val error = FLAlertDialogFragment()
                        error.setMessageResource(R.string.error_generic)
                        error.show(activity.supportFragmentManager, "delete_magazine_error")
                    })
                }
            })
        }
    }
    dialog.show(activity.supportFragmentManager, "delete_magazine")
}

/**
 * Adds the option to follow [section] (add it to the user's sections), or to stop following it
 * when the user does; [notify] tells the user's observers of the change.
 */
fun ActionSheet.addSectionOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                                  navFrom: String, notify: Boolean) {
    val user = FlipboardManager.instance.user
    if (user.isFollowing(section)) {
        addAction(Format.format(activity.getString(R.string.section_option_unfollow_format), section.displayTitle)) {
            // Removes the user's own Section, found by id when the option is tapped; if it is
            // already gone by then, nothing happens.
            user.findSection(section.sectionId)?.let { user.removeSection(it, notify, true, navFrom) }
        }
    } else {
        addAction(Format.format(activity.getString(R.string.section_option_follow_format), section.displayTitle)) {
            // Adds the given section object itself; notify decides whether the user's observers
            // hear of the change.
            user.addSection(section, true, notify, navFrom, null)
        }
    }
}
