/*
 * Before Lollipop, returns true when the config's SystemFontLanguages is null or contains the
 * default locale's language. From Lollipop on, it always returns false.
 */
package flipboard.service

import java.util.Locale

internal object SystemFontCheck : Function0<Boolean> {
    override fun invoke(): Boolean {
        return if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            val systemFontLanguages = getConfigSetting().SystemFontLanguages
            systemFontLanguages == null || systemFontLanguages.contains(Locale.getDefault().language)
        } else {
            false
        }
    }

}
