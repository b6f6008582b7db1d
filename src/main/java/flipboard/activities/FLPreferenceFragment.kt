package flipboard.activities

import android.preference.PreferenceFragment

/**
 * The settings screen's fragment, and the defaults of the settings it edits.
 */
class FLPreferenceFragment : PreferenceFragment() {
    companion object {
        /** The "app_version_value" setting's default: older than any release. */
        const val APP_VERSION_DEFAULT = "0.0.0"

        /** The "adserver_baseurl" setting's default. */
        @JvmStatic
        fun getAdServerBaseUrlDefault(): String = "https://ad.example"
    }
}
