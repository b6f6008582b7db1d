package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.FlavorModule
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager

/**
 * The launcher screen: sends a user who has not finished the first launch to its first screen and
 * everyone else to the home carousel, passing on the extras it was started with, then finishes.
 */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (FlipboardManager.instance.isFirstLaunch()) FlavorModule.createFirstLaunchIntent(this) else homeIntent()
        // The first-launch intent may be null; then nothing starts and the activity only finishes.
        if (next != null) {
            // The launch extras go on to the next screen.
            next.putExtras(intent)
            startActivity(next)
        }
        // Finishes in every case, so back from the next screen does not come here.
        finish()
    }

    /** The home carousel. */
    private fun homeIntent(): Intent = Intent(this, HomeCarouselActivity::class.java)

    companion object {
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, LaunchActivity::class.java)
    }
}
