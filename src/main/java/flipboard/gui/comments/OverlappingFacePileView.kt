/*
 * Draws a horizontal row of avatar images, each overlapping the previous one by avatarOverlap
 * pixels. setFacePileList stores the list and creates views up to a cap of 20 shared by all
 * instances, reusing existing views. It loads images into the first views and hides the rest.
 * onMeasure then hides views that do not fit the width and sizes the view from the visible count,
 * and onLayout places the visible views avatarSpacing apart.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import butterknife.bindDimen
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLViewGroup
import flipboard.gui.section.ItemDisplayUtil
import flipboard.toolbox.mutableLazy

class OverlappingFacePileView : FLViewGroup {

    /**
     * Defaults come from dimension resources on first read; as vars they can be replaced, and each
     * new view takes avatarSize at creation.
     */
    var avatarSize by mutableLazy { resources.getDimensionPixelSize(R.dimen.comment_face_size) }
    var avatarOverlap by mutableLazy { resources.getDimensionPixelSize(R.dimen.comment_face_overlap) }
    private val borderThicknessPx by bindDimen(R.dimen.comment_face_border_size)

    /**
     * Horizontal step from one avatar's start to the next, e.g. 40 - 10 = 30.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    private var avatars = emptyList<FacePileAvatar>()
    private val avatarViews = ArrayList<FLMediaView>()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        // Measure as many avatars as possible
        val availableWidth = (widthSize - paddingLeft - paddingRight).coerceAtLeast(0)
        // This local count shadows the companion cap. After the first avatar, each one adds only
        // the spacing, so with 200 px free, size 40 and overlap 10: (200 - 10) / 30 = 6 avatars,
        // using 5 × 30 + 40 = 190 px.
        val maxAvatars = (availableWidth - avatarOverlap) / avatarSpacing

        for ((index, avatar) in avatarViews.withIndex()) {
            // Views beyond the fitting count are hidden here, so onLayout skips them; those of the
            // list that fit again show again.
            if (index >= maxAvatars) {
                avatar.visibility = View.GONE
            } else if (index < avatars.size) {
                avatar.visibility = View.VISIBLE
            }
            if (avatar.visibility != View.GONE) {
                measureChildView(avatar, widthMeasureSpec, heightMeasureSpec)
            }
        }

        // Only the shown views count: views kept from a longer list are hidden.
        val visibleChildren = avatarViews.count { it.visibility != View.GONE }

        // Example: 6 visible avatars with spacing 30 and size 40 measure 5 × 30 + 40 = 190 plus
        // padding.
        val width = (visibleChildren - 1) * avatarSpacing + avatarSize + paddingLeft + paddingRight
        val height = avatarSize + paddingTop + paddingBottom

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = paddingLeft
        val y = paddingTop
        val maxHeight = bottom - top - paddingBottom

        for (avatar in avatarViews.indices) {
            val view = avatarViews[avatar]
            if (view.visibility != View.GONE) {
                FLViewGroup.layoutChild(view, x, y, maxHeight, Gravity.CENTER)
                // Each next avatar starts one spacing to the right, overlapping the previous one
                // by avatarOverlap.
                x += avatarSpacing
            }
        }
    }

    fun setFacePileList(list: List<FacePileAvatar>) {
        avatars = list
        // Capped by the companion maxAvatars, not by the width check in onMeasure.
        val numVisibleAvatars = avatars.size.coerceAtMost(maxAvatars)

        // Zero or negative when enough views already exist; views are never removed, and surplus
        // ones are hidden below.
        val numAvatarsToAdd = numVisibleAvatars - avatarViews.size

        // Create extra avatar views
        for (i in 0 until numAvatarsToAdd) {
            val v = FLMediaView(context)
            v.layoutParams = MarginLayoutParams(avatarSize, avatarSize)
            avatarViews.add(v)
            addView(v)
        }

        // Update each avatar
        for ((index, avatar) in avatarViews.withIndex()) {
            if (index < numVisibleAvatars) {
                avatar.visibility = View.VISIBLE
                val avatarSource = avatars[index]
                ItemDisplayUtil.setAvatarImage(context, avatarSource.displayName, avatarSource.imageUrl, avatar, avatarSize, borderThicknessPx)
            } else {
                avatar.visibility = View.GONE
            }
        }

        // Triggers a new measure pass, where the width limit may hide more views.
        requestLayout()
    }

    companion object {
        /**
         * Upper bound on avatar views per pile, held in the companion so every instance shares it.
         */
        private var maxAvatars = 20
    }

    /**
     * displayName and imageUrl are passed to ItemDisplayUtil.setAvatarImage; imageUrl may be null.
     */
    class FacePileAvatar internal constructor(internal val displayName: String, internal val imageUrl: String?)

}
