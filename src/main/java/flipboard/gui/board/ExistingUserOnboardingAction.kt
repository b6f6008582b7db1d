/*
 * Runs the existing-user onboarding chain that follows the profile sheet's primary action. Each
 * tap records usage, moves the carousel pager and shows the next EduSheet. The order is profile
 * edu, then the home page with a "this is your home" sheet, then the last page with a passion
 * sheet that differs for anonymous and signed-in users. The same method data tags every event.
 * onCancel is attached to the home sheet and to the signed-in passion sheet.
 */
package flipboard.gui.board

import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.gui.EduSheet
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.OnboardingTracker

internal class ExistingUserOnboardingAction(private val activity: HomeCarouselActivity, private val onCancel: () -> Unit, private val data: UsageEvent.MethodEventData) : () -> Unit {
    override fun invoke() {
        UsageHelper.trackEduTapped(UsageEvent.EventDataType.meet_your_new_profile, data)
        // The rest of the flow sits in the block handed to setCurrentItemWithDelay, so the home
        // sheet is tied to the 500 ms page move.
        activity.viewPager.setCurrentItemWithDelay(homePage(), 500L) {
            UsageHelper.trackEduShown(UsageEvent.EventDataType.this_is_your_home, data)
            EduSheet.createDefault(activity, R.string.widget_defaults_carousel_profile_edu_2_title, R.string.widget_defaults_carousel_profile_edu_2_description, false).apply {
                setOnCancelCallback(onCancel)
                setPrimaryAction(R.string.board_page_edu_primary_action) {
                    UsageHelper.trackEduTapped(UsageEvent.EventDataType.this_is_your_home, data)
                    // count - 1 is the last index; with five pages the pager goes to index 4.
                    activity.viewPager.setCurrentItemWithDelay(activity.homeCarouselPagerAdapter.count - 1, 500L) {
                        UsageHelper.trackEduShown(UsageEvent.EventDataType.find_your_passion, data)
                        UsageEvent.create(UsageEvent.EventAction.introduced_4_0, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.method, data).submit()
                        // Onboarding state is set to 3 once the passion step is reached, before
                        // either sheet is built.
                        OnboardingTracker.onboardingState = 3
                        if (FlipboardManager.instance.user.isAnonymous()) {
                            EduSheet.createDefault(activity, R.string.widget_defaults_carousel_promote_sections_title, R.string.widget_defaults_carousel_promote_sections_anonymous_description, false).apply {
                                setPrimaryAction(R.string.widget_defaults_sign_in_cta_text) {
                                    UsageHelper.trackEduTapped(UsageEvent.EventDataType.find_your_passion, data)
                                    // The login is started for result with
                                    // REQUEST_LOGIN_TO_CREATE_BOARD, so its answer returns through
                                    // the activity's result handling.
                                    AccountLoginActivity.startForResult(activity, false, false, "boards", HomeCarouselActivity.REQUEST_LOGIN_TO_CREATE_BOARD)
                                }
                                setSecondaryAction(R.string.widget_defaults_no_thanks) {
                                    // Declining sign-in moves the pager from the last page to the
                                    // profile page.
                                    activity.viewPager.setCurrentItemWithDelay(profilePage())
                                }
                                show()
                            }
                        } else {
                            EduSheet.createDefault(activity, R.string.widget_defaults_carousel_promote_sections_title, R.string.widget_defaults_carousel_promote_sections_description, false).apply {
                                setOnCancelCallback(onCancel)
                                setPrimaryAction(R.string.ok) {
                                    UsageHelper.trackEduTapped(UsageEvent.EventDataType.find_your_passion, data)
                                }
                                show()
                            }
                        }
                    }
                }
                show()
            }
        }
    }
}
