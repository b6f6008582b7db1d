package flipboard.gui.board

/**
 * Cancelling a sheet of the existing-user onboarding leaves the tour where it is: the carousel
 * goes back to the profile page, and the onboarding state is kept, so the tour runs again.
 */
internal class ExistingUserCancelListener(private val activity: HomeCarouselActivity) : () -> Unit {
    override fun invoke() {
        // Only the pager moves; nothing here touches the onboarding state.
        activity.viewPager.setCurrentItemWithDelay(profilePage())
    }
}
