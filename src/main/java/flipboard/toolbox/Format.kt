package flipboard.toolbox

import java.io.PrintWriter
import java.io.StringWriter
import java.util.Locale

object Format {
    /**
     * Matches %-e, %-E and every standard specifier, so each one moves the argument index on by
     * one.
     */
    private val specifier = Regex("%(-[eE]|[-#+ 0,(<]*\\d*(\\.\\d+)?[a-zA-Z%])")

    /**
     * printf-style formatting, always with US conventions (ASCII digits, '.' as decimal point).
     * Besides the standard conversions, `%-e` writes a throwable and `%-E` its stack trace.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        // Without %-e or %-E in either case, plain String.format.
        if (!format.contains("%-e", ignoreCase = true)) return String.format(Locale.US, format, *args)
        val values = arrayOf(*args)
        var index = 0
        val standard = specifier.replace(format) { m ->
            when (m.value) {
                "%%", "%n" -> m.value
                "%-e", "%-E" -> {
                    // A missing or non-throwable argument is left as it is for %s.
                    val t = values.getOrNull(index) as? Throwable
                    if (t != null && m.value == "%-E") {
                        // The stack trace text replaces the throwable; %-e keeps the throwable,
                        // which %s prints by its toString.
                        values[index] = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
                    }
                    index++
                    "%s"
                }
                else -> m.value.also { index++ }
            }
        }
        return String.format(Locale.US, standard, *values)
    }
}
