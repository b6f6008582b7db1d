package flipboard.gui.board

import flipboard.gui.EduSheet
import flipboard.gui.HomeCarouselViewPager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Last new-user sheet; every exit path (cancel, primary or secondary) unlocks the carousel.
 */
private class FinalNewUserOnboardingAction(private val activity: HomeCarouselActivity) : () -> Unit {

    override fun invoke() {
        val onOnboardingComplete = { activity.unlockCarousel() }
        UsageHelper.trackEduShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
        EduSheet.createDefault(activity, R.string.widget_defaults_carousel_finale_stories_not_loading_title, 2131427594, false, 16).apply {
            setOnCancelCallback(onOnboardingComplete)
            setPrimaryAction(R.string.widget_defaults_carousel_finale_stories_not_loading_button) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                onOnboardingComplete()
            }
            setSecondaryAction(R.string.widget_defaults_no_thanks) {
                // The carousel is unlocked before paging home, so the pager is no longer locked
                // when it moves.
                onOnboardingComplete()
                HomeCarouselViewPager.setCurrentItemDefault(activity.viewPager2, homePage(), null, 12)
            }
            show()
        }
    }
}
