package flipboard.gui

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A horizontal pager of items: its [ViewAdapter] makes the view of each item as it is paged to.
 */
class CarouselView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    /** Makes the views of a carousel's items. */
    interface ViewAdapter<T> {
        /** The position of [item] after the items changed. */
        fun getItemPosition(item: T): Int

        /** The view of [item]; [itemView] is a view it showed before, or null. */
        fun getItemView(item: T, itemView: View?, parent: ViewGroup): View
    }

    /**
     * Must be set before bind: instantiateItem and getItemPosition use it with !! and throw on
     * null.
     */
    private var viewAdapter: ViewAdapter<Any?>? = null
    private var items: List<Any?> = emptyList()
    /**
     * Made views, keyed by item position; a kept view is handed back to the adapter as itemView.
     */
    private val views = SparseArray<View>()

    /** The height kept free at the carousel's top, for the header over it. */
    val headerHeight: Int
        get() = paddingTop

    /** How many of the items' views are made. */
    val viewCount: Int
        get() = views.size()

    private val pagerAdapter = object : PagerAdapter() {
        override fun getCount() = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The view for this position if one is still kept, else null.
            val view = viewAdapter!!.getItemView(items[position], views[position], container)
            views.put(position, view)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
            views.remove(position)
        }

        override fun getItemPosition(obj: Any): Int {
            val index = views.indexOfValue(obj as View)
            // A view no longer kept gives POSITION_NONE, so the pager drops it; otherwise the
            // adapter places its item.
            return if (index < 0) POSITION_NONE else viewAdapter!!.getItemPosition(items[views.keyAt(index)])
        }

        // The page's key object is its view itself.
        override fun isViewFromObject(view: View, obj: Any) = view === obj
    }

    /**
     * Unchecked: items must be of the adapter's T, or the adapter fails on them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> setViewAdapter(viewAdapter: ViewAdapter<T>) {
        this.viewAdapter = viewAdapter as ViewAdapter<Any?>
    }

    fun setItems(items: List<*>) {
        this.items = items
        // The old items' views are forgotten, so none is handed back as itemView for a new item.
        views.clear()
    }

    /**
     * Shows the items, from the first, for [item] of [section], and tells the page listener that
     * the first page is selected.
     */
    fun bind(section: Section, item: FeedItem) {
        // Setting the adapter again makes the pager drop its pages and make them anew from items.
        adapter = pagerAdapter
        currentItem = 0
        // Only when there is a page to select.
        if (items.isNotEmpty()) pageChangeListener?.onPageSelected(0)
    }

    private var pageChangeListener: OnPageChangeListener? = null

    /** Sets the one listener told of paging, in place of the one before. */
    fun setOnPageChangeListener(listener: OnPageChangeListener) {
        // Only one listener is ever added: the one before is removed first.
        pageChangeListener?.let { removeOnPageChangeListener(it) }
        pageChangeListener = listener
        addOnPageChangeListener(listener)
    }

    /** The view shown at [position], or null when it isn't made. */
    fun getViewAt(position: Int): View? = views[position]

    /** Makes the items' views anew, keeping the current page. */
    fun refresh() {
        // Saved first, since setting the adapter sends the pager back to page 0.
        val current = currentItem
        views.clear()
        adapter = pagerAdapter
        currentItem = current
    }
}
