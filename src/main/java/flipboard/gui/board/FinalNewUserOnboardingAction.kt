/*
 * Shows the final new-user sheet, tracked as add_another_magazine, and unlocks the carousel on
 * every exit: cancel, primary or "no thanks".
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

internal class FinalNewUserOnboardingAction(private val activity: HomeCarouselActivity) : () -> Unit {

    override fun invoke() {
        // Shared by all three exits so each one calls unlockCarousel.
        val onOnboardingComplete = { activity.unlockCarousel() }
        UsageHelper.trackEduShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
        EduSheet.createDefault(activity, R.string.widget_defaults_carousel_finale_stories_not_loading_title, R.string.widget_defaults_carousel_finale_stories_not_loading_description, false).apply {
            setOnCancelCallback(onOnboardingComplete)
            setPrimaryAction(R.string.widget_defaults_carousel_finale_stories_not_loading_button) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                // Only the primary button records a tap; cancel and "no thanks" record nothing.
                onOnboardingComplete()
            }
            setSecondaryAction(R.string.widget_defaults_no_thanks) {
                // Unlocking runs before the move to the home page, and only this exit moves the
                // pager.
                onOnboardingComplete()
                activity.viewPager.setCurrentItemWithDelay(homePage())
            }
            show()
        }
    }
}
