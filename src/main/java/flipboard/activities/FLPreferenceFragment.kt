package flipboard.activities

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceFragment
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.io.NetworkManager

/**
 * The settings screen's fragment, and the defaults of the settings it edits.
 */
class FLPreferenceFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        /** The "app_version_value" setting's default: older than any release. */
        const val APP_VERSION_DEFAULT = "0.0.0"

        /** The "adserver_baseurl" setting's default. */
        @JvmStatic
        fun getAdServerBaseUrlDefault(): String = "https://ad.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before addPreferencesFromResource, so the settings read and write
        // "flipboard_settings" rather than the default preferences file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        addPreferencesFromResource(R.xml.settings)
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed: changes made while paused are not heard here, and are
        // picked up when next used.
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    /** The text size and mobile data take effect at once; the other settings are read when next used. */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Other keys are ignored. A missing "mobile_data" reads as "enabled".
        when (key) {
            "pref_font_size" -> FlipboardApplication.instance.applyFontScale()
            "mobile_data" -> NetworkManager.mobileDataSetting = prefs.getString(key, "enabled")
        }
    }
}
