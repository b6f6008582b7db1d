package flipboard.gui

import android.content.Context
import android.widget.Toast

/**
 * The app's toast.
 */
open class FLToast(context: Context) : Toast(context)
