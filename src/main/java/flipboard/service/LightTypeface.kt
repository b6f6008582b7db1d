/*
 * Light typeface, built on first use: the system light sans-serif when isUseSystemFont is set,
 * otherwise the bundled font file.
 */
package flipboard.service

import android.graphics.Typeface

internal val LightTypeface: Typeface by lazy {
    when {
        FlipboardManager.instance.isUseSystemFont -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        else -> FlipboardManager.instance.loadTypeface("fonts/FaktFlipboard-Light.otf")
    }

}
