/*
 * Handles a tap on the cover-stories hint: it records the edu tap with the sign-in method data,
 * then dismisses that hint by its key.
 */
package flipboard.gui.board

import flipboard.service.HintManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FirstLaunchHelper

internal object CoverStoriesHintAction : () -> Unit {
    override fun invoke() {
        UsageHelper.trackEduTapped(UsageEvent.EventDataType.this_is_cover_stories, FirstLaunchHelper.getSignInMethodData())
        HintManager.instance.dismissHint("hint_home_carousel_cover_stories")
    }
}
