/*
 * Medium typeface, built on first use. With system fonts it reuses normalTypeface, so it has no
 * separate medium weight.
 */
package flipboard.service

import android.graphics.Typeface

internal val MediumTypeface: Typeface by lazy {
    when {
        FlipboardManager.instance.isUseSystemFont -> FlipboardManager.instance.normalTypeface
        else -> FlipboardManager.instance.loadTypeface("fonts/FaktFlipboard-Medium.otf")
    }
}
