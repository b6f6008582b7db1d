package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A page that refreshes when pulled down: a downward drag from its top, longer than the end
 * offset, shows the spinner at the start offset and tells the refresh listener. [isRefreshing]
 * shows or hides the spinner.
 */
class FLSwipeRefreshLayout(context: Context) : FrameLayout(context) {
    /**
     * Added in init, so it is the first child; hidden until refreshing.
     */
    private val spinner = ProgressBar(context).apply { visibility = GONE }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var startOffset = 0
    private var endOffset = 0
    private var downY = 0f
    private var pulling = false
    private var listener: (() -> Unit)? = null

    var isRefreshing = false
        set(value) {
            field = value
            spinner.visibility = if (value) VISIBLE else GONE
            // Keeps the spinner above content added after it.
            spinner.bringToFront()
        }

    init {
        addView(spinner, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    /** The spinner shows [start] from the top; a pull must reach [end] to refresh. */
    fun setRefreshOffsets(start: Int, end: Int) {
        startOffset = start
        endOffset = end
        (spinner.layoutParams as LayoutParams).topMargin = start
    }

    fun setColorSchemeResources(vararg colorResIds: Int) {
        colorResIds.firstOrNull()?.let { spinner.indeterminateTintList = android.content.res.ColorStateList.valueOf(context.getColor(it)) }
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        this.listener = listener
    }

    /**
     * The spinner is left out. If any content child can still scroll up, the drag scrolls it
     * instead of pulling.
     */
    private fun canChildScrollUp() = (0 until childCount).map { getChildAt(it) }.any { it !== spinner && it.canScrollVertically(-1) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                pulling = false
            }
            // Pulls only on a downward drag of more than the touch slop. Once pulling, the rest of
            // the gesture comes to onTouchEvent.
            MotionEvent.ACTION_MOVE -> if (!isRefreshing && !canChildScrollUp() && ev.y - downY > touchSlop) pulling = true
        }
        return pulling
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_UP -> {
                // For example, with offsets 40 and 120 the finger must end at least 80 px below
                // where it went down.
                if (pulling && ev.y - downY >= endOffset - startOffset) {
                    isRefreshing = true
                    listener?.invoke()
                }
                pulling = false
            }
            MotionEvent.ACTION_CANCEL -> pulling = false
        }
        // Takes every event, so the rest of the gesture keeps coming here.
        return true
    }
}
