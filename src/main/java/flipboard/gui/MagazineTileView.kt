/*
 * Lays out a square magazine tile. A background image fills the content area, a title sits beside
 * an options icon at the top right, and a subtitle sits under the title. Type and private icons
 * line the bottom right, after a spacer. onMeasure measures every child against the same exact
 * width-based specs, and onLayout places them with FLViewGroup's helpers, using the widths and
 * heights those helpers return to offset later children.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView
import flipboard.app.R

class MagazineTileView : FLViewGroup {

    /**
     * Views come from the inflated view_magazine_tile layout, and the single constructor means the
     * tile is built in code.
     */
    val backgroundImageView by bindView<FLMediaView>(R.id.background_image)
    val titleTextView by bindView<TextView>(R.id.title_text)
    val subtitleTextView by bindView<TextView>(R.id.subtitle_text)
    val typeIconView by bindView<ImageView>(R.id.type_icon)
    val privateIconView by bindView<ImageView>(R.id.private_icon)
    val iconsSpacerView by bindView<View>(R.id.icons_spacer)
    val optionsIconView by bindView<ImageView>(R.id.options_icon)

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both specs take the width's size with EXACTLY, so a 300 px wide tile is measured 300 by
        // 300 whatever height the parent offers.
        val contentWidthSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY)
        val contentHeightSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, contentWidthSpec, contentHeightSpec)
        measureChildView(optionsIconView, contentWidthSpec, contentHeightSpec)
        // The options icon's measured width is passed as width already used, so the title is
        // narrowed by it; for example, 300 minus a 48 px icon leaves 252 before margins.
        measureChildWithMargins(titleTextView, contentWidthSpec, measuredWidthOf(optionsIconView), contentHeightSpec, 0)
        measureChildView(iconsSpacerView, contentWidthSpec, contentHeightSpec)
        measureChildView(typeIconView, contentWidthSpec, contentHeightSpec)
        measureChildView(privateIconView, contentWidthSpec, contentHeightSpec)
        // Height already used above the subtitle: the title's height plus the taller of the two
        // icons.
        val subtitleTop = getChildHeight(titleTextView) + Math.max(getChildHeight(typeIconView), getChildHeight(privateIconView))
        measureChildWithMargins(subtitleTextView, contentWidthSpec, 0, contentHeightSpec, subtitleTop)
        // The parent's onMeasure gets the same exact square specs.
        super.onMeasure(contentWidthSpec, contentHeightSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentTop = paddingTop
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom
        layoutChild(backgroundImageView, contentLeft, contentTop, contentRight, contentBottom)

        val optionsIconWidth = layoutFromRight(optionsIconView, contentRight, contentTop, contentBottom, Gravity.TOP)
        // The title's right edge stops at the options icon, and the returned value becomes the
        // offset from contentTop at which the subtitle is placed.
        val titleTextBottom = layoutChildFromTop(titleTextView, contentTop, contentLeft, contentRight - optionsIconWidth, Gravity.START)
        layoutChildFromTop(subtitleTextView, contentTop + titleTextBottom, contentLeft, contentRight, Gravity.START)

        // Bottom icons are placed right to left: the spacer at the right edge, the type icon to
        // its left, then the private icon to the left of both.
        val iconsSpacerWidth = layoutFromRight(iconsSpacerView, contentRight, contentTop, contentBottom, Gravity.BOTTOM)
        val typeIconWidth = layoutFromRight(typeIconView, contentRight - iconsSpacerWidth, contentTop, contentBottom, Gravity.BOTTOM)
        layoutFromRight(privateIconView, contentRight - iconsSpacerWidth - typeIconWidth, contentTop, contentBottom, Gravity.BOTTOM)
    }
}
