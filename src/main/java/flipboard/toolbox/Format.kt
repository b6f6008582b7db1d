package flipboard.toolbox

import java.util.Locale

object Format {
    /**
     * printf-style formatting, always with US conventions (ASCII digits, '.' as decimal point).
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String = String.format(Locale.US, format, *args)
}
