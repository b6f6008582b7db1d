/*
 * Lets a user remove a topic from a board through two confirmations: a one-action sheet opens an
 * edu sheet, whose primary action fetches the board info and then posts an exclusion for the
 * topic's remote id. The exclusion request carries the version from the first board info result.
 * On success the item is removed from the current user, and any error shows an offline alert.
 */
package flipboard.util

import flipboard.app.R

import flipboard.activities.FlipboardActivity
import flipboard.gui.EduSheet
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo

object BoardHelper {

    fun optOut(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
        ActionSheet.create(activity)
                .addAction(Format.format(activity.resources.getString(R.string.remove_this_topic_from_board_action_format), franchiseTitle)) {

                    val title = activity.resources.getString(R.string.remove_this_topic_from_board_action_edu_title)
                    // Passes franchiseTitle, then the section's display title, as the format
                    // arguments.
                    val description = Format.format(activity.resources.getString(R.string.remove_this_topic_from_board_action_edu_description), franchiseTitle, section.displayTitle)

                    EduSheet.createWithTextDefaults(activity, title, description)
                            .setPrimaryAction(R.string.remove_topic_from_board_confirm) {
                                // Board info is fetched on an IO thread and the exclusion request
                                // is chained onto it. An empty results list makes first() throw,
                                // which reaches doOnError just like a network failure. Results are
                                // observed on main, so the user update and the dialog both run
                                // there.
                                FlapClient.client.getBoardInfo(section.boardId)
                                        .subscribeOnIo()
                                        .flatMap { response -> FlapClient.client.updateBoardAddExclusion(section.boardId, featureSectionLink.remoteid, response.results.first().version) }
                                        .observeOnMain()
                                        .doOnNext { FlipboardManager.instance.user.removeItem(item) }
                                        .doOnError {
                                            val errorDialog = FLAlertDialogFragment()
                                            errorDialog.setMessageResource(R.string.network_offline)
                                            errorDialog.show(activity, "error_opt_out")
                                        }
                                        .subscribe(ObserverAdapter())
                            }
                            .setSecondaryAction(R.string.cancel)
                            .show()
                }
                .show()
    }

}
