/*
 * Measures OverlappingFacePileView with AT_MOST widths and reads the left edges of its visible
 * children. Each avatar after the first is placed spacing px to the right, where spacing is the
 * face size minus the overlap. So n avatars shown take (n - 1) * spacing + size.
 */
package flipboard.gui.comments

import android.app.Activity
import android.view.View
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The face pile: as many overlapping avatars as fit. */
@RunWith(RobolectricTestRunner::class)
class OverlappingFacePileViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val pile = OverlappingFacePileView(activity)
    private val size = activity.resources.getDimensionPixelSize(R.dimen.comment_face_size)
    /**
     * spacing is the step from one avatar's left edge to the next.
     */
    private val spacing = size - activity.resources.getDimensionPixelSize(R.dimen.comment_face_overlap)

    private fun avatars(vararg names: String) = names.map { OverlappingFacePileView.FacePileAvatar(it, null) }

    private fun measure(width: Int): Int {
        // The height is UNSPECIFIED, so only the width limits how many avatars show.
        pile.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        pile.layout(0, 0, pile.measuredWidth, pile.measuredHeight)
        return pile.measuredWidth
    }

    private fun lefts() = (0 until pile.childCount).map { pile.getChildAt(it) }.filter { it.visibility == View.VISIBLE }.map { it.left }

    @Test
    fun avatarsOverlapAndOnlyThoseThatFitShow() {
        pile.setFacePileList(avatars("Ana", "Ben", "Chen", "Dara"))
        // Four avatars in 1000 px all fit: 3 * spacing + size.
        assertEquals(3 * spacing + size, measure(1000))
        assertEquals(listOf(0, spacing, 2 * spacing, 3 * spacing), lefts())

        // Room for two: the others hide, and show again when there is room.
        assertEquals(spacing + size, measure(2 * spacing + (size - spacing) + 1))
        assertEquals(2, lefts().size)
        assertEquals(3 * spacing + size, measure(1000))

        // A shorter list keeps the extra views hidden and out of the width.
        pile.setFacePileList(avatars("Eli"))
        // With one avatar the width is just one face, so the three views left over from before
        // stay hidden and add no width.
        assertEquals(size, measure(1000))
        assertEquals(listOf(0), lefts())
    }
}
