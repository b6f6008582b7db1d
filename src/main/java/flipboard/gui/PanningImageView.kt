package flipboard.gui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import flipboard.model.Image
import flipboard.util.Load

/**
 * An image scaled to the view's height and panned sideways across its width: slowly by itself
 * ([startPanning]) or by a given distance ([panBy]).
 */
class PanningImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLMediaView(context, attrs) {
    private var panX = 0f
    private var animator: ValueAnimator? = null

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setImage(image: Image?) {
        // A new image starts at its left edge.
        panX = 0f
        Load.with(context).load(image).into(this)
    }

    /** How far the image reaches past the view's width at the view's height. */
    private val panRange: Float
        get() {
            val d = drawable ?: return 0f
            if (d.intrinsicHeight <= 0 || height == 0) return 0f
            // Example: a 1000x500 drawable in a 300x200 view scales to 400 wide, so the range is
            // 100.
            return Math.max(0f, d.intrinsicWidth * height.toFloat() / d.intrinsicHeight - width)
        }

    /** Pans on from where the image is to its far edge, at a tenth of the view's width a second. */
    fun startPanning() {
        stopPanning()
        val range = panRange
        // Nothing to pan when already at the far edge, or before layout gives a width.
        if (range <= panX || width == 0) return
        animator = ValueAnimator.ofFloat(panX, range).apply {
            // Remaining pixels times 10 s over the width: 100 px left in a 300 px view takes 3333
            // ms.
            duration = ((range - panX) * 10000 / width).toLong()
            interpolator = LinearInterpolator()
            addUpdateListener { panX = it.animatedValue as Float; applyPan() }
            start()
        }
    }

    fun stopPanning() {
        animator?.cancel()
        animator = null
    }

    /** Pans the image [dx] pixels further, within its ends. */
    fun panBy(dx: Int) {
        // Clamped to 0 through panRange; a negative dx pans back, and with no range the image
        // stays at 0.
        panX = Math.min(panRange, Math.max(0f, panX + dx))
        applyPan()
    }

    private fun applyPan() {
        val d = drawable ?: return
        if (d.intrinsicHeight <= 0) return
        // The image is scaled to fill the height. The matrix is rebuilt from panX each time, so
        // calls never add up.
        val scale = height.toFloat() / d.intrinsicHeight
        imageMatrix = Matrix().apply { setScale(scale, scale); postTranslate(-panX, 0f) }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // The scale depends on the drawable, so a new drawable reapplies the matrix.
        applyPan()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The scale depends on the height, so a size change reapplies the matrix.
        applyPan()
    }
}
