package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

/**
 * The tablet's page bar under a section: a bar to drag to a page, with the first page's number on
 * the left and the last page's on the right.
 */
class SectionScrubber(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    fun interface ScrubberListener {
        fun onPageSelected(page: Int)
    }

    private val leftLabel = TextView(context).apply { text = "1" }
    private val seekBar = SeekBar(context)
    private val rightLabel = TextView(context)

    var scrubberListener: ScrubberListener? = null
    var leftLabelClick: View.OnClickListener? = null
        set(value) {
            field = value
            leftLabel.setOnClickListener(value)
        }
    var rightLabelClick: View.OnClickListener? = null
        set(value) {
            field = value
            rightLabel.setOnClickListener(value)
        }

    /** The page shown. */
    var position: Int
        get() = seekBar.progress
        set(value) {
            seekBar.progress = value
        }

    init {
        addView(leftLabel)
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) scrubberListener?.onPageSelected(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    fun setNumberOfPages(count: Int) {
        seekBar.max = Math.max(0, count - 1)
        rightLabel.text = count.toString()
    }
}
