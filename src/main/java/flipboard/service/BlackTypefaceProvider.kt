package flipboard.service

import android.graphics.Typeface

object BlackTypefaceProvider : Function0<Typeface?> {
    override fun invoke(): Typeface? {
        // With the system font, the medium condensed typeface is used in place of black; otherwise
        // the font is loaded from assets.
        return if (FlipboardManager.isUseSystemFont) FlipboardManager.mediumCondensedTypeface else FlipboardManager.loadTypeface(
            "fonts/FaktFlipboardCon-Black.otf")
    }
}
