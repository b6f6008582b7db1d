/*
 * Returns the bold typeface: the platform default bold under system fonts, otherwise a bundled
 * font file.
 */
package flipboard.service

import android.graphics.Typeface

object BoldTypefaceProvider : Function0<Typeface?> {
    override fun invoke(): Typeface? {
        return if (FlipboardManager.instance.isUseSystemFont) Typeface.DEFAULT_BOLD else FlipboardManager.instance.loadTypeface(
            "fonts/FaktFlipboard-SemiBold.otf")
    }
}
