/*
 * Shows pickable topics as a list of rows. TopicPickerList is given the adapter and the container
 * width and holds the header and topic rows. The adapter reads those rows afresh on every count,
 * type and bind call. A tap on a tag changes the topic's isSelected and the list's
 * topicsByRemoteId map together.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.TopicTagView

/**
 * Topics to pick, as tags in rows that [topicList] packs to fit [containerWidth]; a tap on a tag
 * picks or unpicks its topic.
 */
class TopicPickerCloud(context: Context, containerWidth: Int) : RecyclerView(context) {
    /**
     * Must be declared first, because topicList is built with it.
     */
    private val listAdapter = TopicPickerListAdapter()
    val topicList = TopicPickerList(listAdapter, containerWidth)

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = listAdapter
    }

    inner class TopicPickerListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = topicList.getItemRows().size

        override fun getItemViewType(position: Int) = topicList.getItemRows()[position].viewType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Header rows get a bare TextView, and every other view type gets the inflated topic
            // row layout.
            val view = if (viewType == TopicPickerList.ItemRow.headerViewType) TextView(parent.context)
            else LayoutInflater.from(parent.context).inflate(R.layout.topic_picker_topic_row, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = topicList.getItemRows()[position]
            if (row is TopicPickerList.HeaderRow) {
                (holder.itemView as TextView).text = row.title
            } else if (row is TopicPickerList.TopicRow) {
                val rowView = holder.itemView as ViewGroup
                // Row views are recycled, so the tags from the row last bound here are removed
                // before this row's tags are added.
                rowView.removeAllViews()
                for (topic in row.topics) {
                    val tag = LayoutInflater.from(rowView.context).inflate(R.layout.topic_tag_view, rowView, false) as TopicTagView
                    tag.setTopicText(topic.title)
                    tag.isSelected = topic.isSelected
                    tag.setOnClickListener {
                        topic.isSelected = !topic.isSelected
                        // Keeps topicsByRemoteId holding the selected topics by remote id, so a
                        // second tap removes the entry that the first tap added.
                        if (topic.isSelected) topicList.topicsByRemoteId[topic.remoteid] = topic else topicList.topicsByRemoteId.remove(topic.remoteid)
                        it.isSelected = topic.isSelected
                    }
                    rowView.addView(tag)
                }
            }
        }
    }
}
