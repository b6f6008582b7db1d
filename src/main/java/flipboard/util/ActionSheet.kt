package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindDimen
import butterknife.bindThemeColor

import flipboard.app.R

import flipboard.gui.IconButton
import flipboard.toolbox.setDrawableOrGone
import flipboard.toolbox.setTextOrGone

class ActionSheet(private val context: Context) {


    /**
     * Returns inner dialog for adding custom behavior.
     */
    val dialog: BottomSheetDialog

    private var actionCount: Int = 0

    /**
     * Get divider height in pixels.
     */
    private val dividerHeight: Int by context.bindDimen(R.dimen.action_sheet_divider_height)

    /**
     * Get divider horizontal margins in pixels.
     */
    private val dividerSideMargin: Int by context.bindDimen(R.dimen.action_sheet_divider_horizontal_margin)

    /**
     * Default divider color.
     */
    private val dividerDefaultColor: Int by context.bindThemeColor(R.attr.flipboard_iconTint)

    /**
     * Default text color.
     */
    private val textDefaultColor: Int by context.bindThemeColor(R.attr.flipboard_title)

    /**
     * Default icon color.
     */
    private val iconDefaultColor: Int by context.bindThemeColor(R.attr.flipboard_title)

    /**
     * Container view that carries all the clickable views.
     */
    private val contentView: ViewGroup

    /**
     * Container that holds the clickable views.
     */
    private val actionContainer: ViewGroup

    /**
     * Bottom confirm button.
     */
    private val confirmButton: IconButton


    init {

        // initialize bottom sheet dialog
        dialog = BottomSheetDialog(context)

        // Inflated without a parent, so the root's layout params from XML are dropped; the dialog
        // supplies its own when the content view is set.
        contentView = LayoutInflater.from(context).inflate(R.layout.action_sheet_layout, null) as ViewGroup

        actionContainer = contentView.findViewById(R.id.container) as ViewGroup
        confirmButton = contentView.findViewById(R.id.done_button) as IconButton
    }

    companion object {
        /** Returns a new ActionSheet. */
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }

    /**
     * Adds a divider between previously added action items.
     */
    fun addDivider(): ActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)
        // The divider fills the width minus side margins on both ends, with a fixed pixel height
        // read from dimensions.
        val dividerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight)
        dividerParams.leftMargin = dividerSideMargin
        dividerParams.rightMargin = dividerSideMargin

        actionContainer.addView(divider, dividerParams)

        return this
    }

    /**
     * Adds an action item at the bottom of action list.
     *
     * @param title                 Primary text.
     * @param subtitle              Secondary text.
     * @param titleColor            Color of the primary text.
     * @param subtitleColor         Color of the secondary text.
     * @param icon                  Icon shown next to the texts.
     * @param iconTint              Color filter applied to the icon.
     * @param dismissOnClick        Whether the sheet is dismissed after a click.
     * @param onActionClickListener Click action when this action item clicked.
     */
    fun addAction(
            title: CharSequence,
            subtitle: CharSequence? = null,
            titleColor: Int = textDefaultColor,
            subtitleColor: Int = textDefaultColor,
            icon: Drawable? = null,
            iconTint: Int = iconDefaultColor,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionItemViewHolder) -> Unit
    ): ActionSheet {
        // Items added through this path never show the trailing arrow or an end icon.
        return addActionItem(
                title, subtitle, titleColor, subtitleColor, icon, iconTint, false, null, dismissOnClick, onActionClickListener
        )
    }


    /**
     * Adds an action item built from resources; nothing is added when titleRes is 0.
     */
    fun addActionFromResources(
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            @DrawableRes iconRes: Int = 0,
            @ColorRes iconTintRes: Int = 0,
            showArrow: Boolean = false,
            endIcon: Drawable? = null,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionItemViewHolder) -> Unit
    ): ActionSheet {

        // A titleRes of 0 is treated as "no item", and the sheet is returned unchanged so the call
        // chain keeps going.
        if (titleRes != 0) {
            val title = context.resources.getString(titleRes)
            val subtitle = if (subtitleRes != 0) context.resources.getString(subtitleRes) else null
            val titleColor = textDefaultColor
            val subtitleColor = textDefaultColor
            val icon = if (iconRes != 0) ContextCompat.getDrawable(context, iconRes) else null
            // A tint resource of 0 falls back to the default icon colour rather than leaving the
            // icon untinted.
            val iconTint = if (iconTintRes != 0) ContextCompat.getColor(context, iconTintRes) else iconDefaultColor

            return addActionItem(
                    title, subtitle, titleColor, subtitleColor, icon, iconTint, showArrow, endIcon, dismissOnClick, onActionClickListener
            )
        }
        return this
    }

    /**
     * Adds a clickable view into the action container.
     */
    private fun addActionItem(
            title: CharSequence,
            subtitle: CharSequence?,
            @ColorInt titleColor: Int,
            @ColorInt subtitleColor: Int,
            icon: Drawable?,
            @ColorInt iconTint: Int,
            showArrow: Boolean,
            endIcon: Drawable?,
            dismissOnClick: Boolean,
            onActionClickListener: (ActionItemViewHolder) -> Unit
    ): ActionSheet {
        // A blank title adds nothing: no view, no click listener and no count, so show may still
        // report zero actions.
        if (title.isNotBlank()) {
            val viewHolder = ActionItemViewHolder(actionContainer)

            // The click listener runs first, and the sheet is dismissed only after it returns;
            // with dismissOnClick false the sheet stays open and the listener may fire again.
            viewHolder.itemView.setOnClickListener {
                onActionClickListener.invoke(viewHolder)
                if (dismissOnClick) dialog.dismiss()
            }

            viewHolder.titleView.text = title
            viewHolder.titleView.setTextColor(titleColor)

            // This block runs even when subtitle is null; setTextOrGone hides the view in that
            // case, and the colour is still applied.
            subtitle.let {
                viewHolder.subtitleView.setTextOrGone(subtitle)
                viewHolder.subtitleView.setTextColor(subtitleColor)
            }

            // endIcon is set with setCompoundDrawables, which uses the drawable's existing bounds,
            // so a drawable without bounds set may not appear.
            if (endIcon != null) {
                viewHolder.titleView.setCompoundDrawables(null, null, endIcon, null)
                viewHolder.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(R.dimen.action_sheet_divider_stroke)
            }

            viewHolder.iconView.setDrawableOrGone(icon)
            viewHolder.iconView.setColorFilter(iconTint)
            viewHolder.selectedIconView.visibility = if (showArrow) View.VISIBLE else View.GONE

            actionContainer.addView(viewHolder.itemView)
            actionCount++
        }

        return this
    }

    /**
     * Adds a header to the action sheet.
     */
    fun addHeader(@StringRes headerTextRes: Int): ActionSheet {
        // Inflating against the container with attachToRoot false keeps the header's layout params
        // from its XML.
        val headerView = LayoutInflater.from(context).inflate(R.layout.action_sheet_header_item, actionContainer, false) as TextView
        headerView.setText(headerTextRes)
        actionContainer.addView(headerView)
        return this
    }

    /**
     * Shows the confirm button at the bottom of the action sheet and sets BottomSheetBehavior
     * to BottomSheetBehavior.STATE_EXPANDED when the dialog is shown.
     */
    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        // The confirm button stays hidden unless this is called.
        confirmButton.visibility = View.VISIBLE
        confirmButton.setOnClickListener(onConfirmClickListener)

        // This replaces any show listener set earlier on the dialog. It forces the sheet fully
        // open, so the confirm button at the bottom is visible without dragging.
        dialog.setOnShowListener { dialogInterface ->
            val behavior = BottomSheetBehavior.from(dialog.findViewById(android.support.design.R.id.design_bottom_sheet))
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Views added here count as actions, so a sheet built only from custom views can still be
     * shown.
     */
    fun addView(view: View): ActionSheet {
        actionContainer.addView(view)
        actionCount++
        return this
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * The view is inflated with the container's layout params but not attached; pass it to addView
     * to show it.
     */
    fun inflateActionView(@LayoutRes layoutId: Int): View {
        return LayoutInflater.from(context).inflate(layoutId, actionContainer, false)
    }

    /**
     * Shows ActionSheet over the context.
     */
    fun show() {
        // Only addActionItem and addView count toward actionCount; headers and dividers do not, so
        // a sheet holding only those is reported instead of shown, and the dialog never gets its
        // content view.
        if (actionCount <= 0) {
            reportError(IllegalStateException("Must add at least one action."),
                    FlipboardUtil.ErrorSeverity.INFO, "Displaying action sheet with zero actions")
        } else {
            // The content view is attached at show time rather than in init, so every item added
            // before this call is already inside it.
            dialog.setContentView(contentView)
            dialog.show()
        }
    }
}
