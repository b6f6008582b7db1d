/*
 * Medium condensed typeface, built on first use: the system condensed sans-serif when
 * isUseSystemFont is set, otherwise the bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

internal val MediumCondensedTypeface: Typeface by lazy {
    when {
        FlipboardManager.instance.isUseSystemFont -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        else -> FlipboardManager.instance.loadTypeface("fonts/FaktFlipboard-SemiCondensed-Medium.otf")
    }
}
