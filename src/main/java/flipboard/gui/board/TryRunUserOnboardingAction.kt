/*
 * Starts existing-user onboarding: it picks anonymous_user or existing_user data, records the
 * profile edu as shown, and opens it with ExistingUserOnboardingAction as the primary action.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class TryRunUserOnboardingAction(private val activity: HomeCarouselActivity) : () -> Unit {

    override fun invoke() {
        // One listener instance goes to the first sheet and into ExistingUserOnboardingAction, so
        // cancelling a later sheet that sets it reaches the same handler.
        val onCancelListener = ExistingUserCancelListener(activity)
        val data = if (FlipboardManager.instance.user.isAnonymous()) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
        UsageHelper.trackEduShown(UsageEvent.EventDataType.meet_your_new_profile, data)
        EduSheet.createDefault(activity, R.string.widget_defaults_your_home_carousel_title, R.string.widget_defaults_your_home_carousel_description, false).apply {
            setOnCancelCallback(onCancelListener)
            setPrimaryAction(R.string.board_page_edu_primary_action, ExistingUserOnboardingAction(activity, onCancelListener, data))
            show()
        }
    }
}
