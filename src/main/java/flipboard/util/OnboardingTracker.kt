/*
 * Keeps an integer onboarding state in the settings preferences under one key. Reading returns 1
 * when the key is missing, writing stores the given value unchanged, and clearing removes the key
 * so the next read gives 1 again.
 */
package flipboard.util

import flipboard.service.FlipboardManager

/**
 * Stores the onboarding state in the settings preferences.
 */
object OnboardingTracker {
    private fun putOnboardingPref(key: String, value: Int) {
        FlipboardManager.instance.settingsPreferences
            .edit()
            .putInt(key, value)
            .apply()
    }

    @JvmStatic
    var onboardingState: Int
        get() {
            val prefs = FlipboardManager.instance.settingsPreferences
            var result = prefs.getInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
            // A stored value of zero or below, such as -3, is saved back as 1 and returned as 1.
            if (result <= 0) {
                putOnboardingPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 1)
                result = 1
            }
            return result
        }
        set(onboardingState) {
            putOnboardingPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", onboardingState)
        }

    @JvmStatic
    fun clearOnboardingState() {
        FlipboardManager.instance.settingsPreferences
            .edit()
            .remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
            .apply()
    }
}
