package flipboard.app

import flipboard.app.flipping.FlipUtil
import flipboard.toolbox.Observer
import flipboard.util.HappyUser

/**
 * Counts each flip the user starts toward HappyUser's rating prompt.
 */
internal val happyUserFlipObserver = Observer<FlipUtil, FlipUtil.Message, Any?> { _, message, _ ->
    if (message == FlipUtil.Message.FLIP_STARTED) {
        // Each FLIP_STARTED counts once toward the evaluation.
        HappyUser.triggerEvaluation()
    }
}
