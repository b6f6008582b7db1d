/*
 * Shows a vertical list of feed items under a toolbar, using as many fixed-height rows as fit, and
 * moves the first item with an image into a large top row. Build it through create, which sets
 * section and navFrom before setItems, because bindItems reads both lateinit fields. The init
 * block adds a divider overlay and a LinearLayout container and inflates the toolbar. ButterKnife
 * then fills toolbar, toolbarHeight and itemHeight before createItemViews divides by itemHeight.
 * setItems and onMeasure both lead to bindItems, which fills, shows or hides the row views made
 * once at construction.
 */
package flipboard.gui.item

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import butterknife.ButterKnife

import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.flipping.FLViewIntf
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.FlipboardUtil

class SimplePostItemList private constructor(context: Context) : FrameLayout(context), FLViewIntf {
    /**
     * Number of rows that fit. createItemViews first estimates it from the screen height, and
     * onMeasure recomputes it from the measured height. It can end up larger than itemViews.size,
     * which never grows after construction.
     */
    private var maxItemCount: Int = 0
    private var sourceItem: FeedItem? = null
    internal var toolbarHeight: Int = 0
    lateinit var toolbar: FLToolbar
    internal var itemHeight: Int = 0
    private var listContainer: LinearLayout? = null
    private val items = ArrayList<FeedItem>(5)
    val itemViews = ArrayList<SimplePostItemView>(5)
    /**
     * The number of rows bindItems filled: the smaller of maxItemCount and the item count. The
     * divider overlay also caps it by itemViews.size, because maxItemCount can outgrow the views.
     */
    var visibleCount: Int = 0
        private set
    lateinit var section: Section
    lateinit var navFrom: String

    private fun createItemViews(context: Context) {
        // Integer division drops the partial row. A screen of 1920, status bar 72, toolbar 168 and
        // itemHeight 300 give 1680 / 300 = 5 rows. A zero or negative result means the loop
        // creates no views.
        maxItemCount = (AndroidUtil.getScreenHeight() - AndroidUtil.getStatusBarHeight(context) - this.toolbarHeight) / this.itemHeight
        for (i in 0..maxItemCount - 1) {
            val view = SimplePostItemView(context)
            // The first row has zero height and weight 1, so it takes all the space the
            // fixed-height rows leave over.
            if (i == 0) {
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
            } else {
                view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.itemHeight, 0.0f)
            }
            this.listContainer!!.addView(view)
            itemViews.add(view)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mh = MeasureSpec.getSize(heightMeasureSpec)
        // A zero size is ignored, because it would make maxItemCount negative. The status bar is
        // not subtracted here since mh is already this view's own space. Rebinding only on a
        // change avoids refilling every row on each measure pass.
        if (mh > 0) {
            val oldMaxItemCount = maxItemCount
            maxItemCount = (mh - toolbarHeight) / itemHeight
            if (maxItemCount != oldMaxItemCount) {
                bindItems()
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun setTitle(title: CharSequence) {
        this.toolbar.title = title
    }

    fun setItems(items: List<FeedItem>) {
        // The caller's elements are copied into this.items, so later changes to the caller's list
        // show only after another setItems call.
        FlipboardUtil.assertMainThread("SimplePostItemList:setItems")
        this.items.clear()
        this.items.addAll(items)
        bindItems()
    }

    private fun bindItems() {
        visibleCount = Math.min(maxItemCount, items.size)
        val itemViewCount = itemViews.size
        // The first item with an image is moved to the top slot, shown with the large image
        var indexWithImage = 0
        var i = 0
        // The scan stops before the last view index, so with 5 views only items 0 to 3 are
        // checked. If none has an image, indexWithImage stays 0 and items[0] takes the top slot
        // anyway.
        while (i < itemViewCount - 1 && i < items.size) {
            if (items[i].hasImage()) {
                indexWithImage = i
                break
            }
            i++
        }
        for (i in 0..itemViewCount - 1) {
            val view = itemViews[i]
            if (i < visibleCount) {
                val item: FeedItem
                var imageMode: Int
                // Slot 0 and slot indexWithImage trade items. If items[2] is the first item with
                // an image, slot 0 shows items[2] in image mode 1, slot 2 shows items[0] and slot
                // 1 keeps items[1]. When indexWithImage is 0, only this first branch applies.
                if (i == 0) {
                    item = items[indexWithImage]
                    imageMode = 1
                } else if (i == indexWithImage) {
                    item = items[0]
                    imageMode = 0
                } else {
                    item = items[i]
                    imageMode = 0
                }
                view.setImageMode(imageMode)
                view.setItem(section, item)
                view.setFrom("partner_end_card")
                view.setPartnerId(navFrom)
                view.visibility = View.VISIBLE
            } else {
                // GONE rows take no space in the container, so the weighted top row grows into the
                // space they leave.
                view.visibility = View.GONE
            }
        }
    }

    /**
     * Only a show is logged, as a display event with the section, the source item, the
     * partner_end_card type and navFrom. Hiding sends nothing.
     */
    override fun trackDisplay(show: Boolean) {
        if (show) {
            UsageHelper.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display, section, sourceItem, null).set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        }
    }

    init {
        this.addView(this.DividerOverlayView(context))
        listContainer = LinearLayout(context)
        listContainer?.orientation = LinearLayout.VERTICAL
        this.addView(listContainer)
        LayoutInflater.from(context).inflate(R.layout.simple_post_list_toolbar, this)
        ButterKnife.bind(this)
        // Must run after ButterKnife.bind, because it divides by itemHeight and that value stays 0
        // until the binder sets it.
        this.createItemViews(context)
    }

    companion object {

        @JvmStatic
        fun create(context: Context, title: CharSequence, items: List<FeedItem>, section: Section, sourceItem: FeedItem, navFrom: String): SimplePostItemList {
            val simplePostItemList = SimplePostItemList(context)
            simplePostItemList.section = section
            simplePostItemList.navFrom = navFrom
            simplePostItemList.setTitle(title)
            simplePostItemList.setItems(items)
            simplePostItemList.sourceItem = sourceItem
            simplePostItemList.setBackgroundResource(R.color.end_card_background)
            val sectionItems = ArrayList<FeedItem>(items.size)
            for (item in items) {
                sectionItems.add(item.primaryItem)
            }
            FlipboardManager.instance.fetchActivityForItems(sectionItems)
            return simplePostItemList
        }
    }

    // Draws a divider line below every visible item view except the last one
    private inner class DividerOverlayView(context: Context) : View(context) {

        private val paint: Paint

        init {
            this.paint = Paint()
            this.paint.color = ContextCompat.getColor(context, R.color.end_card_divider)
            this.paint.style = Paint.Style.FILL
            this.paint.strokeWidth = AndroidUtil.dpToPx(1f, context).toFloat()
        }

        /**
         * Draws one line fewer than the shown rows, so the last row gets none. Rows in image mode
         * 1 are also skipped, and bindItems gives that mode only to slot 0. Each line sits at the
         * row's bottom edge and spans the full width of the list.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            val width = this@SimplePostItemList.width.toFloat()
            val visibleItemCount = Math.min(this@SimplePostItemList.visibleCount, this@SimplePostItemList.itemViews.size) - 1
            for (i in 0..visibleItemCount - 1) {
                val view = this@SimplePostItemList.itemViews[i]
                if (view.getImageMode() != 1) {
                    val y = view.bottom
                    canvas.drawLine(0f, y.toFloat(), width, y.toFloat(), this.paint)
                }
            }
        }
    }
}
