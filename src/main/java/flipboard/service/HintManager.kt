package flipboard.service

/**
 * Which one-time hints the user has seen: a hint shows until it is shown once or dismissed.
 */
class HintManager private constructor() {
    private val prefs get() = FlipboardManager.instance.settingsPreferences

    /**
     * Each hint type has its own flag in the settings, so a type never recorded reads as not seen.
     */
    private fun key(hintType: String) = "hint_seen_$hintType"

    fun shouldShowHint(hintType: String): Boolean = !prefs.getBoolean(key(hintType), false)

    /** The hint was shown; it shows no more. */
    fun hintShown(hintType: String) {
        // apply() updates the in-memory value at once, so shouldShowHint reports the hint as seen
        // right away, though the disk write finishes later.
        prefs.edit().putBoolean(key(hintType), true).apply()
    }

    /** The user dismissed the hint; it shows no more. */
    fun dismissHint(hintType: String) = hintShown(hintType)

    companion object {
        @JvmStatic
        val instance = HintManager()
    }
}
