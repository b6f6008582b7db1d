/*
 * Builds an ActionSheet over AboutActivity with a header, a plain action, a divider and an action
 * with title and subtitle from resources, then shows it. The first test finds the
 * BottomSheetDialog, checks its rows, texts and title colour, and taps the last row to run its
 * action and close the sheet. The second shows that a sheet whose only action has a blank title
 * opens no dialog.
 */
package flipboard.util

import android.support.design.widget.BottomSheetDialog
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.AboutActivity
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The bottom action sheet, shown over one of the app's screens. */
@RunWith(RobolectricTestRunner::class)
class ActionSheetTest {
    private val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    @Test
    fun showsItsActionsAndATapRunsTheChosenOne() {
        val chosen = ArrayList<String>()
        val sheet = ActionSheet.create(activity)
                .addHeader(R.string.about_licenses)
                .addAction("Share") { chosen.add("share") }
                .addDivider()
                .addActionFromResources(R.string.about_terms_of_use, R.string.about_privacy_policy) { chosen.add("terms") }
        sheet.show()

        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertSame(sheet.dialog, dialog)
        assertTrue(dialog.isShowing)
        val container = dialog.findViewById<ViewGroup>(R.id.container)
        // Rows appear in the order added: header, Share, divider, then the terms row at index 3.
        assertEquals(4, container.childCount)
        val row = container.getChildAt(3)
        assertEquals("Terms of use", row.findViewById<TextView>(R.id.action_title).text.toString())
        assertEquals("Privacy policy", row.findViewById<TextView>(R.id.action_subtitle).text.toString())
        assertEquals(activity.getColor(R.color.text_title), row.findViewById<TextView>(R.id.action_title).currentTextColor)

        // The tap runs that row's lambda and dismisses the dialog.
        row.performClick()

        assertEquals(listOf("terms"), chosen)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sheetWithoutActionsIsNotShown() {
        // The only action's title is a single space; with it the sheet counts as having no
        // actions.
        ActionSheet.create(activity).addHeader(R.string.about_licenses).addDivider().addAction(" ") {}.show()

        assertNull(ShadowDialog.getLatestDialog())
    }
}
