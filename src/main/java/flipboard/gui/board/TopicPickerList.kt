/*
 * Packs topic tags into rows of at most four whose measured tag widths fit the container's inner
 * width, and serves one of several row lists to the adapter depending on the display state.
 * addTopics drops topics already held and records selected ones by remote id. It then tops up the
 * last row and opens new rows, with fillRow doing the width fitting and caching tag widths by
 * title. Adapter notifications for row changes are sent only while the original list is shown, and
 * switching state through updateDisplayState refreshes everything.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

class TopicPickerList internal constructor(private val adapter: TopicPickerCloud.TopicPickerListAdapter, containerWidth: Int) {
    /**
     * Every topic accepted so far, in arrival order; addTopics checks new topics against it by
     * remoteid.
     */
    internal val topics = ArrayList<TopicInfo>()
    /**
     * Holds only topics that were selected when added, keyed by remoteid.
     */
    internal val topicsByRemoteId = HashMap<String, TopicInfo>()
    /**
     * Rows shown in ORIGINAL_LIST state; indexes here are the adapter positions used for change
     * and insert notifications.
     */
    internal val originalRows: MutableList<ItemRow> = ArrayList()
    /**
     * Topic rows alone, whose last entry addTopics tops up before opening new rows.
     */
    internal val topicRows = ArrayList<TopicRow>()
    private val titleWidths = HashMap<String, Int>()
    internal val searchResults = ArrayList<ItemRow>()
    internal val filteredTopics = ArrayList<TopicInfo>()
    internal val seenTopicIds = HashSet<String>()
    internal var displayState = DisplayState.ORIGINAL_LIST
    /**
     * Detached tag view used only to measure titles, never displayed.
     */
    private val measureTagView: TopicTagView
    /**
     * Container width minus the row layout's horizontal padding, e.g. 1080 - 24 - 24 = 1032.
     */
    private val maxRowWidth: Int

    /**
     * Row kinds are told apart by viewType: 0 for topic rows, 1 for header rows.
     */
    interface ItemRow {
        val viewType: Int

        companion object {
            val topicViewType = 0
            val headerViewType = 1
        }
    }

    class TopicRow : ItemRow {
        val topics: MutableList<TopicInfo> = ArrayList(4)
        var usedWidth = 0

        override val viewType: Int
            get() = ItemRow.topicViewType
    }

    class HeaderRow : ItemRow {

        var title: String? = null

        override val viewType: Int
            get() = ItemRow.headerViewType
    }

    internal enum class DisplayState {
        ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL
    }

    /**
     * The row layout is inflated only to read its padding and to give the measuring tag view that
     * parent's layout params.
     */
    init {
        val inflater = LayoutInflater.from(FlipboardApplication.instance)
        val container = inflater.inflate(R.layout.topic_picker_topic_row, null) as ViewGroup
        measureTagView = inflater.inflate(R.layout.topic_tag_view, container, false) as TopicTagView
        this.maxRowWidth = containerWidth - container.paddingLeft - container.paddingRight
    }

    /**
     * HIDE_ALL yields a fresh empty list, so nothing is shown.
     */
    fun getItemRows(): List<ItemRow> {
        return when (displayState) {
            DisplayState.ORIGINAL_LIST -> originalRows
            DisplayState.SEARCH_RESULTS -> searchResults
            DisplayState.HIDE_ALL -> ArrayList()
        }
    }

    /**
     * A full data-set refresh is used because the whole row list being shown changes.
     */
    internal fun updateDisplayState(displayState: DisplayState) {
        this.displayState = displayState
        adapter.notifyDataSetChanged()
    }

    fun addTopics(topicInfos: List<TopicInfo>) {
        // Duplicates are checked only against topics already stored, not within topicInfos itself.
        val newTopics = topicInfos.filter { t -> topics.none { s -> s.remoteid == t.remoteid } }.toMutableList()
        topics.addAll(newTopics)
        for (t in newTopics.filter { t -> t.isSelected }) {
            topicsByRemoteId[t.remoteid] = t
        }

        var rowsAdded = 0

        // The existing last row is filled first; the adapter hears of it only if the row gained a
        // topic and the original list is visible.
        if (!topicRows.isEmpty()) {
            val lastTopicRow = topicRows[topicRows.size - 1]
            if (fillRow(lastTopicRow, newTopics, 4) && displayState == DisplayState.ORIGINAL_LIST) {
                val i = indexOfRow(lastTopicRow)
                adapter.notifyItemChanged(i)
            }
        }

        // New rows start at the current end. Each fillRow call on an empty row consumes at least
        // one topic, since a tag either fits or is wider than any row and dropped, so the loop
        // ends.
        val rowIndex = originalRows.size
        while (!newTopics.isEmpty()) {
            val row = TopicRow()
            fillRow(row, newTopics, 4)
            topicRows.add(row)
            originalRows.add(row)
            rowsAdded++
        }

        // Positions match originalRows, e.g. 3 old rows plus 2 new ones gives an insert at 3 of
        // count 2.
        if (displayState == DisplayState.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(rowIndex, rowsAdded)
        }
    }

    /**
     * Moves topics from the front of newTopics into row, in order, until one fits neither this row
     * nor is too wide for any row; returns true if row gained a topic. Example: maxRowWidth 300,
     * usedWidth 250, next tag 60 gives 310 > 300, so the loop stops and that topic and later ones
     * wait for another row.
     */
    internal fun fillRow(row: TopicRow, newTopics: MutableList<TopicInfo>, limit: Int): Boolean {
        var addedTopic = false
        val it = newTopics.iterator()
        // Removals are collected and applied after the loop, since removing from the list while
        // its iterator runs would throw ConcurrentModificationException.
        val toRemove = ArrayList<TopicInfo>()
        while (it.hasNext()) {
            val topicInfo = it.next()
            // Tag widths are measured once per title and cached
            var titleWidth: Int? = titleWidths[topicInfo.title]
            if (titleWidth == null) {
                measureTagView.setTopicText(topicInfo.title)
                // UNSPECIFIED specs give the tag's natural width, unconstrained by any parent.
                measureTagView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                titleWidth = FLViewGroup.measuredWidthOf(measureTagView)
                titleWidths[topicInfo.title] = titleWidth
            }
            // Topics wider than a whole row are dropped
            if (titleWidth > maxRowWidth) {
                toRemove.add(topicInfo)
            } else if (row.usedWidth + titleWidth <= maxRowWidth && row.topics.size < limit) {
                toRemove.add(topicInfo)

                row.topics.add(topicInfo)
                row.usedWidth += titleWidth
                addedTopic = true
            } else {
                break
            }
        }
        newTopics.removeAll(toRemove)
        return addedTopic
    }

    /**
     * Identity search, so an equal but distinct row is not matched; -1 when absent.
     */
    private fun indexOfRow(row: ItemRow): Int {
        for (i in originalRows.indices) {
            if (originalRows[i] === row) {
                return i
            }
        }
        return -1
    }
}
