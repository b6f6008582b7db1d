package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.View

/**
 * The app's bottom sheet dialog.
 */
class FLBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    /** Whether the sheet keeps clear of the system bars; takes effect on the content set before. */
    fun setFitToSystemWindow(fit: Boolean) {
        // The sheet view exists only after the content is set; without it, the call does nothing.
        findViewById<View>(android.support.design.R.id.design_bottom_sheet)?.fitsSystemWindows = fit
    }
}
