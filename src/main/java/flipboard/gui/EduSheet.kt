/*
 * Builds a bottom sheet dialog that shows a title, an optional description and up to two action
 * buttons, all laid out by an EduSheetView. The private constructor forces creation through the
 * companion factories, which fill the texts first and then attach the view to the dialog.
 * setPrimaryAction, setSecondaryAction and setOnCancelCallback return the same instance, so they
 * can be chained before show().
 */
package flipboard.gui

import flipboard.app.R
import android.app.Activity
import android.support.annotation.StringRes
import flipboard.toolbox.applyText
import flipboard.toolbox.getStringOrNull

class EduSheet private constructor(
        private val activity: Activity
) {

    private val dialog = FLBottomSheetDialog(activity)
    private val view = EduSheetView(activity)

    companion object {
        @JvmOverloads
        @JvmStatic
        fun createWithTextDefaults(activity: Activity,
                                   titleText: CharSequence,
                                   descriptionText: CharSequence? = null,
                                   shouldFitSystemWindow: Boolean = true,
                                   canceledOnTouchOutside: Boolean = false): EduSheet = EduSheet(activity).also { eduSheet ->
            eduSheet.view.titleTextView.applyText(titleText)
            eduSheet.view.descriptionTextView.applyText(descriptionText)
            eduSheet.setupDialog(shouldFitSystemWindow, canceledOnTouchOutside)
        }

        fun createFromResources(activity: Activity,
                                @StringRes titleResId: Int,
                                @StringRes descriptionResId: Int,
                                shouldFitSystemWindow: Boolean,
                                canceledOnTouchOutside: Boolean): EduSheet {
            val actualTitle = activity.getString(titleResId)
            // The description id defaults to 0 in createDefault, so its lookup goes through
            // getStringOrNull rather than getString.
            val actualDescription = activity.getStringOrNull(descriptionResId)

            return createWithTextDefaults(activity, actualTitle, actualDescription, shouldFitSystemWindow, canceledOnTouchOutside)
        }

        @JvmOverloads
        @JvmStatic
        fun createDefault(activity: Activity,
                          @StringRes titleResId: Int,
                          @StringRes descriptionResId: Int = 0,
                          shouldFitSystemWindow: Boolean = true): EduSheet =
                createFromResources(activity, titleResId, descriptionResId, shouldFitSystemWindow, canceledOnTouchOutside = false)
    }

    /**
     * Sets the primary action button and allows for additional action on click after dismissing
     */
    fun setPrimaryAction(@StringRes actionPrimaryResId: Int = R.string.edu_primary_action_default,
                         onPrimaryActionClick: () -> Unit = {}): EduSheet = apply {
        view.actionButtonPrimary.applyText(activity.getString(actionPrimaryResId))
        // Dismissing before the callback means the callback runs with the sheet already closing;
        // calling this again replaces the previous listener.
        view.actionButtonPrimary.setOnClickListener {
            dialog.dismiss()
            onPrimaryActionClick()
        }
    }

    /**
     * Sets the secondary action button and allows for additional action on click after dismissing
     */
    fun setSecondaryAction(@StringRes actionSecondaryResId: Int,
                           onSecondaryActionClick: () -> Unit = {}): EduSheet = apply {
        view.actionButtonSecondary.applyText(activity.getString(actionSecondaryResId))
        view.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
    }

    fun setOnCancelCallback(onCancel: () -> Unit) = apply {
        // Button clicks close the sheet with dismiss(), so this callback is for cancellation such
        // as a back press or, if enabled, an outside touch.
        dialog.setOnCancelListener { onCancel() }
    }

    val isShowing: Boolean
        get() = dialog.isShowing

    fun show() {
        // Skips showing while the activity is finishing, since a dialog window cannot be attached
        // to a closing activity.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    private fun setupDialog(shouldFitSystemWindow: Boolean = true,
                            canceledOnTouchOutside: Boolean) {
        dialog.setContentView(view)
        dialog.setFitToSystemWindow(shouldFitSystemWindow)
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
    }

}
