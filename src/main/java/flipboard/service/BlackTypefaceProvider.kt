/*
 * Returns the black condensed typeface: the manager's medium condensed typeface when system fonts
 * are chosen, otherwise a bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

object BlackTypefaceProvider : Function0<Typeface?> {
    override fun invoke(): Typeface? {
        return if (FlipboardManager.instance.isUseSystemFont) FlipboardManager.instance.mediumCondensedTypeface else FlipboardManager.instance.loadTypeface(
            "fonts/FaktFlipboardCon-Black.otf")
    }
}
