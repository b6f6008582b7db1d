/*
 * Shows FLPreferenceFragment as the whole content; it is added only on first creation, because the
 * platform fragment manager restores it after recreation.
 */
package flipboard.activities

import android.os.Bundle

/**
 * The settings screen: the app's settings in [FLPreferenceFragment].
 */
class SettingsActivity : FlipboardActivity() {
    override fun getPageName() = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(android.R.id.content, FLPreferenceFragment()).commit()
        }
    }
}
