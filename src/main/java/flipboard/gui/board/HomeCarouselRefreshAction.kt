/*
 * Drives the end of the new-user carousel flow when a refresh fires. It runs only while the
 * carousel is locked and the final onboarding is unmarked, and ends on the last page with the
 * passion picker sheet. With ExperimentFlags.newUserHomeEduEnabled on, a "this is your home" sheet
 * comes first; otherwise the pager goes straight to the last page.
 */
package flipboard.gui.board

import flipboard.abtest.ExperimentFlags
import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import rx.functions.Action0

private class HomeCarouselRefreshAction(val activity: HomeCarouselActivity) : Action0 {
    override fun call() {
        if (activity.isCarouselLocked && !activity.isFinalOnboardingShown) {
            // Marked before anything is shown, so the check above stops a second run.
            activity.markFinalOnboardingShown()
            // Jumps to the home page without animation so the home sheet opens over it.
            activity.viewPager.setCurrentItem(homePage(), false)
            val action = PassionPickerEduAction(this@HomeCarouselRefreshAction)
            if (ExperimentFlags.newUserHomeEduEnabled) {
                UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_your_home, UsageEvent.MethodEventData.new_user)
                EduSheet.createDefault(activity, R.string.widget_defaults_carousel_finale_selling_feature_title, R.string.widget_defaults_carousel_finale_selling_feature_description, false).apply {
                    // Cancelling this sheet finishes the activity instead of carrying on to the
                    // passion picker.
                    setOnCancelCallback { activity.finish() }
                    setPrimaryAction(R.string.board_page_edu_primary_action) { UsageHelper.trackEduTapped(UsageEvent.EventDataType.this_is_your_home, UsageEvent.MethodEventData.new_user); activity.viewPager.setCurrentItemWithDelay(activity.homeCarouselPagerAdapter.count - 1, 1000L) { action.call() } }
                    show()
                }
            } else {
                // With the flag off, the passion picker follows a 1000 ms move to the last page,
                // index count - 1.
                activity.viewPager.setCurrentItemWithDelay(activity.homeCarouselPagerAdapter.count - 1, 1000L) { action.call() }
            }
        }
    }
}

/** On the last page of the new-user flow: the passion picker's sheet, tracked as find_your_passion. */
private class PassionPickerEduAction(private val parent: HomeCarouselRefreshAction) : Action0 {
    override fun call() {
        UsageHelper.trackEduShown(UsageEvent.EventDataType.find_your_passion, UsageEvent.MethodEventData.new_user)
        EduSheet.createDefault(parent.activity, R.string.widget_defaults_carousel_promote_sections_title, R.string.widget_defaults_carousel_promote_sections_description, false).apply {
            setPrimaryAction(R.string.ok) {
                UsageHelper.trackEduTapped(UsageEvent.EventDataType.find_your_passion, UsageEvent.MethodEventData.new_user)
            }
            show()
        }
    }
}
