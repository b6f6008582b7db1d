package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * A row of a profile's counts (articles, magazines, ...), each its value over its name; a tap on
 * one tells the listener its type.
 */
class MetricBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: ((String) -> Unit)? = null
    /** The text colour of the metrics not marked; the TextView's default until set. */
    private var unselectedTextColor: Int? = null

    init {
        orientation = HORIZONTAL
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    /** Shows [metrics], each answering a tap; those [selected] says yes to are marked. */
    fun setMetrics(metrics: List<Metric>, selected: (String) -> Boolean) {
        removeAllViews()
        for (metric in metrics) {
            val view = TextView(context)
            view.text = metric.value + "\n" + metric.displayName
            // The type is kept as the tag so that setSelectedMetric can find the view later.
            view.tag = metric.type
            view.isSelected = selected(metric.type)
            // Only unmarked metrics take the colour, and only views built after
            // setUnselectedTextColor get it, so call that before setMetrics.
            unselectedTextColor?.let { if (!view.isSelected) view.setTextColor(it) }
            view.setOnClickListener { listener?.invoke(metric.type) }
            // Width 0 with weight 1 splits the row evenly among the metrics.
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    /** Shows the metrics not marked in [color] (on a dark cover, say). */
    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
    }

    /** Marks the metric of [type] as the one shown. */
    fun setSelectedMetric(type: String) {
        for (i in 0 until childCount) {
            // Only views tagged with this type end up marked; an unknown type unmarks every
            // metric.
            getChildAt(i).isSelected = getChildAt(i).tag == type
        }
    }
}
