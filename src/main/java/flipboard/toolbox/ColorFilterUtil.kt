package flipboard.toolbox

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/**
 * Tints for icons: a filter that paints an icon in one colour, and the darker colour it takes
 * while pressed.
 */
object ColorFilterUtil {
    /**
     * SRC_IN keeps the icon's shape from its alpha and replaces every colour with color.
     */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /** Each colour channel at half, the alpha kept: 0xFF888888 becomes 0xFF444444. */
    @JvmStatic
    fun getPressedColor(color: Int): Int =
            Color.argb(Color.alpha(color), Color.red(color) / 2, Color.green(color) / 2, Color.blue(color) / 2)

    /** A filter that paints an icon in the colour resource [colorRes]. */
    @JvmStatic
    fun fromColorRes(context: Context, colorRes: Int): ColorFilter = createColorFilter(context.getColor(colorRes))

    /** [drawable] drawn in [color]. */
    fun tint(drawable: android.graphics.drawable.Drawable, color: Int): android.graphics.drawable.Drawable {
        // Sets the filter on the drawable passed in and returns that same drawable.
        drawable.colorFilter = createColorFilter(color)
        return drawable
    }

    /** The colour "#RRGGBB" (or "#AARRGGBB") names; transparent when it is missing or not a colour. */
    fun parseColor(color: String?): Int =
            try { if (color == null) android.graphics.Color.TRANSPARENT else android.graphics.Color.parseColor(color) } catch (e: IllegalArgumentException) { android.graphics.Color.TRANSPARENT }
}
