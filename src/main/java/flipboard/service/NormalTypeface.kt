/*
 * Regular typeface, built on first use: Typeface.DEFAULT with system fonts, otherwise the bundled
 * font file.
 */
package flipboard.service

import android.graphics.Typeface

internal val NormalTypeface: Typeface by lazy {
    when {
        FlipboardManager.instance.isUseSystemFont -> Typeface.DEFAULT
        else -> FlipboardManager.instance.loadTypeface("fonts/FaktFlipboard-Normal.otf")
    }
}
