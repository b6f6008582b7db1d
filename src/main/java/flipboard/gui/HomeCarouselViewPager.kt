/*
 * Makes a ViewPager whose page changes can run as slow, touch-locked scrolls that trigger an
 * action once they settle, and whose swiping can be turned off. A custom Scroller, put in by
 * reflection at construction, reads the shared scrollDuration field, so setCurrentItemWithDelay
 * can stretch a scroll to 1500 ms. When the pager reports the idle state, a listener resets the
 * duration to the sentinel -1, turns touch back on, and runs the pending action.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller

class HomeCarouselViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    // Quintic ease-out
    private val scrollInterpolator = Interpolator { t ->
        val offset = t - 1.0f
        // Maps t in 0..1 to (t-1)^5+1: t=0 gives 0, t=0.5 gives 0.96875 and t=1 gives 1, so most
        // of the movement happens early.
        offset * offset * offset * offset * offset + 1.0f
    }
    /**
     * scrollEnabled gates swiping only, while touchEnabled drops every touch, including touches
     * meant for child pages, and is off during a slow scroll.
     */
    private var scrollEnabled: Boolean = false
    private var touchEnabled: Boolean = false
    private var scrollDuration: Int = 0
    /**
     * Action to run at the next idle state; at most one is held at a time.
     */
    private var pendingAction: (() -> Unit)? = null

    init {
        scrollDuration = -1
        scrollEnabled = true
        touchEnabled = true

        // Swaps ViewPager's private scroller field for CustomDurationScroller. If the field is
        // missing or cannot be set, the exceptions are swallowed, the default scroller stays, and
        // scrollDuration has no effect.
        try {
            val scroller = ViewPager::class.java.getDeclaredField("e")
            scroller.isAccessible = true
            scroller.set(this, CustomDurationScroller(context, scrollInterpolator))
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }

        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == SCROLL_STATE_IDLE) {
                    // Scrolling is done, reset scroll speed
                    scrollDuration = -1
                    touchEnabled = true

                    val action = pendingAction
                    pendingAction = null
                    // The field is cleared before the action runs, so an action that calls
                    // setCurrentItemWithDelay again can store a new pending action without it
                    // being wiped.
                    action?.invoke()
                }
            }
        })
    }

    fun setScrollEnabled(scrollEnabled: Boolean) {
        this.scrollEnabled = scrollEnabled
    }

    override fun canScroll(view: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        // Returning false makes the pager ignore horizontally scrollable children, so a drag over
        // them still changes the page.
        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    /**
     * Scroll to an item with a fixed slow duration, then run an action when settled.
     * An action still pending from an earlier call is run right away and replaced.
     */
    fun setCurrentItemWithDelay(item: Int, delayMillis: Long = 0L, action: (() -> Unit)? = null) {
        // On the same page the action runs now, ignoring the delay, and the duration and touch
        // state are left unchanged.
        if (currentItem == item) {
            // Act as if we scrolled and finished modulo delay
            action?.invoke()
            return
        }

        scrollDuration = 1500
        touchEnabled = false

        // Running the earlier action first means it is not dropped when a new scroll starts before
        // the old one settles.
        pendingAction?.invoke()
        pendingAction = action

        if (delayMillis > 0) {
            // Touch is already off during the delay, so the user cannot swipe before the delayed
            // page change starts.
            postDelayed(object : Runnable {
                override fun run() {
                    currentItem = item
                }
            }, delayMillis)
        } else {
            currentItem = item
        }
    }

    private inner class CustomDurationScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // -1 means no override, and this form then uses the Scroller's own default duration.
            if (scrollDuration != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDuration)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            // ViewPager passes its computed duration here; a set scrollDuration replaces it, for
            // example 1500 in place of ViewPager's value.
            super.startScroll(startX, startY, dx, dy, if (scrollDuration != -1) scrollDuration else duration)
        }
    }
}
