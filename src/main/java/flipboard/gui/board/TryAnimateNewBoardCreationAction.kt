package flipboard.gui.board

import flipboard.service.FlapClient
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent

/**
 * Runs after paging settles; a new board opens the customization sheet, otherwise board info is
 * refreshed and the final edu is tried.
 */
private class TryAnimateNewBoardCreationAction(private val activity: HomeCarouselActivity, private val isNewBoard: Boolean) : () -> Unit {

    override fun invoke() {
        val currentBoard = activity.homeCarouselPagerAdapter.getSection(activity.viewPager2.currentItem)
        if (isNewBoard && currentBoard != null) {
            // The new board is made editable before the customization sheet opens on it.
            currentBoard.userEditable = true
            showCustomizationSheetWithCallback(activity, currentBoard, UsageEvent.MethodEventData.cover, "find_your_passion", NewBoardCreationCallback(this))
        } else {
            if (currentBoard != null && currentBoard.isBoard) {
                // Errors and results are both ignored through the empty observer adapter.
                FlapClient.fetchBoardInfo(currentBoard).applySchedulers().subscribe(ObserverAdapter())
            }
            activity.tryShowFinalNewUserOnboardingEdu()
        }
    }
}
