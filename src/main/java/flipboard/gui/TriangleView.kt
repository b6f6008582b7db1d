package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * A triangle pointing left, filling the view in one colour: the tip of a speech bubble.
 */
class TriangleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    private var sizeWidth = -1
    private var sizeHeight = -1

    /** The triangle's size in pixels, whatever room its parent offers. */
    fun setSize(width: Int, height: Int) {
        sizeWidth = width
        sizeHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A set size wins over whatever the parent offers. Until setSize is called, -1 means the
        // view measures as usual.
        if (sizeWidth >= 0) setMeasuredDimension(sizeWidth, sizeHeight) else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        // The base runs along the right edge and the tip sits at the left middle. The path is
        // rebuilt on each draw so it follows the current size.
        path.moveTo(width.toFloat(), 0f)
        path.lineTo(0f, height / 2f)
        path.lineTo(width.toFloat(), height.toFloat())
        path.close()
        canvas.drawPath(path, paint)
    }
}
