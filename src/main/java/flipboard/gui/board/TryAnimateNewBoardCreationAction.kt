/*
 * Decides what follows a page change during board creation: a new board gets its customization
 * sheet first, and any other page refreshes board info, then tries the final new-user edu. The
 * callback re-runs this action with isNewBoard false, so a new board also ends in that path.
 */
package flipboard.gui.board

import flipboard.service.FlapClient
import flipboard.toolbox.applySchedulers
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent

internal class TryAnimateNewBoardCreationAction(val activity: HomeCarouselActivity, private val isNewBoard: Boolean) : () -> Unit {

    override fun invoke() {
        // A null board at the pager's current index skips both the sheet and the fetch.
        val currentBoard = activity.homeCarouselPagerAdapter.getSectionAt(activity.viewPager.currentItem)
        if (isNewBoard && currentBoard != null) {
            currentBoard.userEditable = true
            showCustomizationSheetWithCallback(activity, currentBoard, UsageEvent.MethodEventData.cover, "find_your_passion", NewBoardCreationCallback(this))
        } else {
            if (currentBoard != null && currentBoard.isBoard) {
                FlapClient.fetchBoardInfo(currentBoard).applySchedulers().subscribe(ObserverAdapter())
            }
            activity.tryShowFinalNewUserOnboardingEdu()
        }
    }
}

/** Once the new board's customization sheet closes, the board is treated as any other: its info is refreshed and the final edu tried. */
private class NewBoardCreationCallback(private val action: TryAnimateNewBoardCreationAction) : () -> Unit {
    override fun invoke() = TryAnimateNewBoardCreationAction(action.activity, false)()
}
