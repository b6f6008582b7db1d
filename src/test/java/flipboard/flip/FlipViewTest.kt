/*
 * Drives a FlipView with synthetic drags. The setup uses a three-page adapter, a listener that
 * records each page change, and a pull-to-refresh page shown when the user drags before the first
 * page. The view is measured and laid out at 400 × 800 before any drag, so drag lengths are judged
 * against an 800-pixel height. Each call to drag sends a down, two moves and an up at the same x.
 */
package flipboard.flip

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.section.PullToRefreshPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pages flip one at a time with a drag, and a drag before the first page pulls to refresh. */
@RunWith(RobolectricTestRunner::class)
class FlipViewTest {
    private val context = FlipboardApplication.instance

    private fun drag(view: View, from: Float, to: Float) {
        val t = SystemClock.uptimeMillis()
        // The moves go halfway first, then to the target: a drag from 700 to 100 passes through
        // 400. Every event carries the same time t.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to (from + to) / 2, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            val event = MotionEvent.obtain(t, t, action, 100f, y, 0)
            view.dispatchTouchEvent(event)
            // Events are recycled once dispatched, since obtain hands them out from a pool.
            event.recycle()
        }
    }

    @Test
    fun dragsFlipPageByPageAndPullingPastTheFirstPageRefreshes() {
        val flipView = FlipView(context)
        flipView.setAdapter(object : FlipAdapter() {
            override fun getCount() = 3
            override fun instantiateItem(container: ViewGroup, position: Int): Any =
                    TextView(context).apply { text = "page $position"; container.addView(this) }
            override fun destroyItem(container: ViewGroup, obj: Any) = container.removeView(obj as View)
            override fun isViewFromObject(view: View, obj: Any) = view === obj
        })
        val pages = mutableListOf<Pair<Int, Boolean>>()
        flipView.addOnPageChangeListener(object : FlipView.OnPageChangeListener {
            override fun onPageChanged(page: Int, fromSwipe: Boolean) {
                pages.add(page to fromSwipe)
            }
        })
        val refreshPage = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, flipView, false) as PullToRefreshPage
        var released = 0f
        flipView.setStartOverFlipView(refreshPage, object : FlipView.OnOverFlipListener {
            // A pull of more than 0.3 marks the page as ready to refresh.
            override fun onOverFlip(amount: Float) = refreshPage.setWillRefresh(amount > 0.3f)
            override fun onOverFlipRelease(amount: Float) {
                released = amount
            }
        })
        flipView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        flipView.layout(0, 0, 400, 800)

        // An upward drag of 600 px, three quarters of the height, moves one page and is reported
        // as page 1 from a swipe.
        drag(flipView, 700f, 100f)
        assertEquals(listOf(1 to true), pages)
        assertEquals("page 1", (flipView.currentView as TextView).text)
        // An upward drag of only 100 px leaves page 1 current.
        drag(flipView, 700f, 600f)
        assertEquals(1, flipView.currentItem)

        // Returning to page 0 leaves no page before the current one, so the downward drag that
        // follows pulls the refresh page instead of flipping.
        flipView.setCurrentItem(0, true)
        drag(flipView, 100f, 500f)
        // A 400-pixel pull on the 800-pixel view is released at 0.5. That is above 0.3, so the
        // page reads "Release to refresh", and the current item stays 0.
        assertEquals(0.5f, released, 0.01f)
        assertEquals("Release to refresh", refreshPage.textView.text.toString())
        assertEquals(0, flipView.currentItem)
    }
}
