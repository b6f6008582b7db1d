package flipboard.settings

import flipboard.service.FlipboardManager

/**
 * The user's Facebook sharing settings.
 */
object Facebook {
    /** Whether likes are shared to Facebook too. */
    val implicit_share_facebook: Boolean
        get() = FlipboardManager.instance.settingsPreferences.getBoolean("implicit_share_facebook", false)
}
