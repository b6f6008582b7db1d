/*
 * Returns a bold serif typeface: the platform serif in bold when system fonts are chosen,
 * otherwise a bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

object BoldSerifTypefaceProvider : Function0<Typeface?> {
    override fun invoke(): Typeface? {
        return if (FlipboardManager.instance.isUseSystemFont) Typeface.create(Typeface.SERIF,
            Typeface.BOLD) else FlipboardManager.instance.loadTypeface("fonts/TiemposText-Semibold.otf")
    }
}
