package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/** The search screen's text field. */
class FLSearchEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs)
