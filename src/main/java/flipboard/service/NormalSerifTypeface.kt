/*
 * Serif typeface, built on first use: Typeface.SERIF with system fonts, otherwise the bundled
 * serif font file.
 */
package flipboard.service

import android.graphics.Typeface

internal val NormalSerifTypeface: Typeface by lazy {
    when {
        FlipboardManager.instance.isUseSystemFont -> Typeface.SERIF
        else -> FlipboardManager.instance.loadTypeface("fonts/TiemposText-Regular.otf")
    }
}
