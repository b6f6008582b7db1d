/*
 * Draws a circular badge behind an ImageView's icon. setAttribution picks the icon and the fill
 * color from an AttributionType. onDraw paints a filled circle, then a white ring, and then lets
 * ImageView draw the icon on top.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

/**
 * Custom ImageView that displays only circular attributions.
 */
class AttributionBadgeView : ImageView {

    /**
     * Each type pairs an icon drawable with a fill color. ADD and LIKE share the same color.
     */
    enum class AttributionType constructor(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.add_icon_circle, R.color.magazine_attribution_add),
        LIKE(R.drawable.like_icon_circle, R.color.magazine_attribution_add),
        TWEET(R.drawable.tweet_icon_circle, R.color.twitter_blue)
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val strokePaint = Paint().apply {
        // -1 as an ARGB int is opaque white.
        color = -1
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.circle_attribution_stroke_width).toFloat()
        isAntiAlias = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        // fillPaint's color is read only in onDraw, so it takes effect on the next draw.
        fillPaint.color = ContextCompat.getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2.0f
        val centerY = height / 2.0f
        // The stroke width is subtracted so the ring, which is centred on the circle's edge, stays
        // inside the view. For example, a 40×48 view with a stroke of 2 gives a radius of 19, and
        // the ring's outer edge reaches 20, half the width.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        canvas.drawCircle(centerX, centerY, radius, strokePaint)
        // super is called last so the icon is drawn over both circles.
        super.onDraw(canvas)
    }
}
