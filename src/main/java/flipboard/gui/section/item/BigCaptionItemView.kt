/*
 * Shows a caption card (author avatar, styled caption text, author name and a triangle) stacked
 * above a wrapped child item, whose holder is supplied through setChildView. onMeasure gives
 * avatar and author their natural heights, caps the caption so pathLengthDp() dips stay free, and
 * gives the child exactly the height left below. If the child holder reports itself not collapsed,
 * it is re-measured with the full spec and laid out alone from the top. onLayout depends on the
 * childFillsParent flag set by the last onMeasure. Child lookups and click listeners pass straight
 * through to the child holder.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.TriangleView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.FLTextUtil
import flipboard.util.SocialHelper

class BigCaptionItemView : FLViewGroup, SectionViewHolder {

    val avatarView: FLMediaView by bindView(R.id.caption_item_image)
    val captionView: TextView by bindView(R.id.caption_item_caption)
    val authorView: TextView by bindView(R.id.caption_item_author)
    val triangle: TriangleView by bindView(R.id.fliptab_triangle)

    private var section: Section? = null
    private lateinit var item: FeedItem
    private var childHolder: SectionViewHolder? = null
    /**
     * Written by onMeasure and read by onLayout; when true only the child view is placed and the
     * caption parts are left where they were.
     */
    private var childFillsParent: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun getItem(): FeedItem {
        return this.item
    }

    override fun getView(): BigCaptionItemView {
        return this
    }

    override fun findChildViewById(viewId: Int): View? {
        return childHolder?.findChildViewById(viewId)
    }

    override fun setChildClickListener(id: Int, clickListener: View.OnClickListener) {
        childHolder?.setChildClickListener(id, clickListener)
    }

    override fun isChildVisibleAt(childIndex: Int): Boolean {
        return false
    }

    override fun isChildCollapsed(): Boolean {
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)
        FLViewGroup.measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec)
        FLViewGroup.measureChildView(authorView, widthMeasureSpec, heightMeasureSpec)
        val avatarHeight = FLViewGroup.getChildHeight(avatarView)
        val authorHeight = FLViewGroup.getChildHeight(authorView)

        // Converts the dp length to pixels at the screen density, so 16 dp becomes 32 px at
        // density 2.
        val pathLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pathLengthDp(), resources.displayMetrics).toInt()
        // The caption may use only what is left after avatar, author and pathLengthDp() dips, so
        // it cannot push the child out of view; none is left when the view is shorter than that.
        val captionHeightSpec = View.MeasureSpec.makeMeasureSpec((heightSize - avatarHeight - authorHeight - pathLength).coerceAtLeast(0),
                View.MeasureSpec.AT_MOST)
        FLViewGroup.measureChildView(captionView, widthMeasureSpec, captionHeightSpec)

        FLViewGroup.measureChildView(triangle, widthMeasureSpec, heightMeasureSpec)

        // Example: with a height of 800, avatar 100, author 40 and caption 200, the child gets
        // exactly 460. The triangle's height is not subtracted, because the child is laid out
        // starting at the triangle's top.
        val remainingHeight = (heightSize - avatarHeight - authorHeight - captionView.measuredHeight).coerceAtLeast(0)

        childHolder?.view?.measure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(remainingHeight, View.MeasureSpec.EXACTLY))

        // A child that is present and not collapsed overrides the first measure and takes the
        // parent's whole spec.
        childFillsParent = childHolder != null && !childHolder!!.isChildCollapsed()
        if (childFillsParent) {
            childHolder?.view?.measure(widthMeasureSpec, heightMeasureSpec)
        }

        // The view takes the spec sizes whatever their mode, so the children's heights never
        // change its own size.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), heightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        var top = paddingTop
        val right = (r - l) - paddingRight
        if (!childFillsParent) {
            // Each call's return value is added to top, so the next part starts below the one just
            // placed.
            top += FLViewGroup.layoutChildFromTop(avatarView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            top += FLViewGroup.layoutChildFromTop(captionView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            top += FLViewGroup.layoutChildFromTop(authorView, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            // the triangle's height is not added, so the child view starts at the triangle's top
            FLViewGroup.layoutChildFromTop(triangle, top, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            // Passed last, this is the one layout call with NO_GRAVITY instead of CENTER_HORIZONTAL.
            FLViewGroup.layoutChildFromTop(childHolder?.view, top, paddingLeft, right, Gravity.NO_GRAVITY)
        } else {
            // The child starts at the padded top and spans the padded width, covering the area the
            // caption parts would use.
            FLViewGroup.layoutChildFromTop(childHolder?.view, top, paddingLeft, right, Gravity.NO_GRAVITY)
        }
    }

    /**
     * The triangle is styled on every bind, but the caption parts are set only when the item
     * carries a captionItem.
     */
    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        this.item = item
        val captionItem = item.captionItem
        if (captionItem != null) {
            // The avatar's size is the one its layout gives it, known before the first layout.
            val srcImage = captionItem.authorImage?.smallestUrl
            ItemDisplayUtil.setAvatarImage(context, captionItem.authorDisplayName, srcImage, avatarView, avatarView.layoutParams.width,
                    0)
            captionView.text = FLTextUtil.getStyledText(captionItem.plainText.orEmpty(), captionItem.sectionLinks,
                    section, null, "big_caption")
            authorView.text = captionItem.authorDisplayName
            // The click casts context to Activity, so this view must live in an Activity context.
            captionView.setOnClickListener {
                SocialHelper.openSocialCard(item, section, context as Activity,
                        "big_caption")
            }
            avatarView.setOnClickListener {
                // A tap on the avatar does nothing when the author has no section link.
                val sectionLink = captionItem.authorSectionLink
                if (sectionLink != null)
                    ActivityUtil.openSectionLink(context, sectionLink, "big_caption")
            }
        }

        triangle.setColor(ContextCompat.getColor(context, R.color.brand_red))
        // The triangle is given a size of 100 by 50 and turned half a turn.
        triangle.setSize(100, 50)
        triangle.rotation = 180f
    }

    /** The length, in dp, of the tab's triangle that points from the caption to the item. */
    private fun pathLengthDp(): Float = 16f

    /**
     * The previous child's view is removed first, so repeated calls keep a single child. Inserting
     * at index 0 draws it before, and so beneath, the caption parts.
     */
    fun setChildView(childHolder: SectionViewHolder) {
        removeView(this.childHolder?.view)
        this.childHolder = childHolder
        addView(this.childHolder?.view, 0)
    }

}
