/*
 * Builds some of the app's views on an AboutActivity under native graphics and checks their
 * layout, drawing, text sizes and tints. layOut gives a view exact bounds at the origin.
 * TextCanvas records every string drawn on it, so a test can read what FLStaticTextView paints.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The education sheet and the app's text views, on one of the app's screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenPartsTest {
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun layOut(view: View, width: Int, height: Int) {
        view.layoutParams = ViewGroup.LayoutParams(width, height)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    @Test
    fun eduSheetShowsItsTextsAndItsButtonsRunTheirActions() {
        val ran = ArrayList<String>()
        // Title and description come from string ids. The primary button keeps its default label,
        // and the secondary button takes the privacy-policy label.
        EduSheet.createDefault(activity, R.string.about_licenses, R.string.about_terms_of_use)
                .setPrimaryAction { ran.add("primary") }
                .setSecondaryAction(R.string.about_privacy_policy) { ran.add("secondary") }
                .show()

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Licenses", dialog.findViewById<TextView>(R.id.edu_title).text.toString())
        assertEquals("Terms of use", dialog.findViewById<TextView>(R.id.edu_description).text.toString())
        assertEquals(activity.getString(R.string.edu_primary_action_default), dialog.findViewById<TextView>(R.id.edu_action_primary).text.toString())
        val sheet = dialog.findViewById<View>(R.id.edu_title).parent as EduSheetView
        // The sheet's height is exactly the sum of its three parts, so they are stacked with no
        // gap and the action wrapper ends at the bottom.
        assertEquals(sheet.titleTextView.height + sheet.descriptionTextView.height + sheet.actionWrapper.height, sheet.height)
        assertEquals(sheet.height, sheet.actionWrapper.bottom)

        // Tapping the secondary button runs only its own action and dismisses the sheet.
        dialog.findViewById<View>(R.id.edu_action_secondary).performClick()

        assertEquals(listOf("secondary"), ran)
        assertFalse(dialog.isShowing)
    }

    /** A canvas that keeps the text drawn on it. */
    private class TextCanvas : Canvas() {
        val drawn = StringBuilder()

        override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) {
            // Only the count characters starting at index are recorded.
            drawn.append(String(text, index, count)).append('|')
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            drawn.append(text).append('|')
        }
    }

    @Test
    fun staticTextViewWrapsAndCutsItsLastLineWithAnEllipsis() {
        val view = FLStaticTextView(activity)
        view.setText("The quick brown fox jumps over the lazy dog and keeps running far beyond the hills")
        view.setMaxLines(2)
        // The width is fixed at 300; the height may grow to 1000, so the text decides it.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)

        val canvas = TextCanvas()
        view.draw(canvas)

        assertEquals(2, view.lineCount)
        assertTrue(canvas.drawn.startsWith("The quick"))
        assertTrue(canvas.drawn.toString(), canvas.drawn.endsWith("\u2026|"))
        // The text is cut, so the last word is never drawn.
        assertFalse(canvas.drawn.contains("hills"))
    }

    @Test
    fun staticTextViewLaysItsTextOutAgainWhenItsSizeOrTypefaceChanges() {
        // Each call makes a new view, so the reference size comes from a view laid out only once.
        fun view() = FLStaticTextView(activity).apply { setText("The quick brown fox jumps over the lazy dog") }
        fun measured(view: FLStaticTextView): Pair<Int, Int> {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST))
            return view.measuredWidth to view.measuredHeight
        }
        val view = view()
        measured(view)

        // Laid out again, it takes the size a new view with that size and typeface takes.
        view.applyTextSize(TypedValue.COMPLEX_UNIT_PX, 40)
        // Equal sizes show that the earlier layout was discarded after the size change, and after
        // the typeface change below.
        assertEquals(measured(view().apply { applyTextSize(TypedValue.COMPLEX_UNIT_PX, 40) }), measured(view))
        view.setTypeface(Typeface.DEFAULT_BOLD)
        assertEquals(measured(view().apply { applyTextSize(TypedValue.COMPLEX_UNIT_PX, 40); setTypeface(Typeface.DEFAULT_BOLD) }), measured(view))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun editTextSizeInDpIsScaledOnce() {
        val edit = FLEditText(activity)
        edit.applyTextSize(TypedValue.COMPLEX_UNIT_DIP, 20)
        assertEquals(40f, edit.textSize)
    }

    @Test
    fun editTextClearIconClearsTheText() {
        // showClearIcon makes the right compound drawable appear while the field has text.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.showClearIcon, "true").build()
        val edit = FLEditText(activity, attrs)
        edit.setText("reader@example.com")
        layOut(edit, 600, 120)
        assertNotNull(edit.compoundDrawables[2])

        val t = SystemClock.uptimeMillis()
        // x lies one pixel left of the right padding, inside the area of the right compound
        // drawable.
        val x = edit.width - edit.paddingRight - 1f
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 60f, 0))
        edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 60f, 0))

        // Tapping the icon empties the field, and the icon disappears with the text.
        assertEquals("", edit.text.toString())
        assertNull(edit.compoundDrawables[2])
    }

    @Test
    fun chameleonImageViewTintsByCheckedState() {
        val view = FLChameleonImageView(activity)
        // Only the first two colours are checked: 0xFF0000FF when checked, 0xFF888888 when
        // unchecked, both applied with SRC_IN.
        view.setColors(0xFF888888.toInt(), 0xFF0000FF.toInt(), 0xFF444444.toInt(), 0xFF000088.toInt())

        view.isChecked = true
        assertEquals(PorterDuffColorFilter(0xFF0000FF.toInt(), PorterDuff.Mode.SRC_IN), view.colorFilter)

        // toggle flips the state back to unchecked.
        view.toggle()
        assertEquals(PorterDuffColorFilter(0xFF888888.toInt(), PorterDuff.Mode.SRC_IN), view.colorFilter)
    }
}
