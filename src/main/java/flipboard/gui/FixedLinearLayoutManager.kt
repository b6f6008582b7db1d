package flipboard.gui

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

/**
 * The list layout used on tablets.
 */
class FixedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout)
