package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ActivityUtil
import flipboard.util.Load

/**
 * A row of a list of posts: the item's image beside its title, or (image mode 1) the image large
 * above the title. A tap opens the item.
 */
class SimplePostItemView(context: Context) : LinearLayout(context) {
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val titleView = TextView(context)
    private var imageMode = 0
    private var from: String? = null
    private var partnerId: String? = null
    var item: FeedItem? = null
        private set

    init {
        addView(imageView)
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Sets the starting layout params, replacing those given to the two addView calls.
        setImageMode(0)
        setOnClickListener {
            val item = item
            // With no item bound, a tap does nothing.
            if (item != null) {
                context.startActivity(ActivityUtil.createDetailIntent(context, item.id, item.sectionID, true, false, from))
            }
        }
    }

    fun getImageMode() = imageMode

    /** 1: the image large above the title; 0: a small image beside it. */
    fun setImageMode(mode: Int) {
        imageMode = mode
        orientation = if (mode == 1) VERTICAL else HORIZONTAL
        // 64 dp in pixels, truncated: at density 2.0 the small image is 128 px square.
        val size = (resources.displayMetrics.density * 64).toInt()
        // Any mode other than 1 lays out as 0. In mode 1 the image has height 0 and weight 1, so
        // it takes the height left after the title.
        imageView.layoutParams = if (mode == 1) LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f) else LayoutParams(size, size)
        titleView.layoutParams = if (mode == 1) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) else LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
    }

    fun setItem(section: Section, item: FeedItem) {
        this.item = item
        titleView.text = item.title
        // Hidden when the item has no image; the load is still started.
        imageView.visibility = if (item.hasImage()) View.VISIBLE else View.GONE
        Load.with(context).load(item.availableImage).into(imageView)
    }

    /** Where the user opened the item from, for the detail screen's usage events. */
    fun setFrom(from: String) {
        this.from = from
    }

    fun setPartnerId(partnerId: String) {
        this.partnerId = partnerId
    }
}
