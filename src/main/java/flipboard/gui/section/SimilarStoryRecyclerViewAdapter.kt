/*
 * Adapts a list of similar stories for a RecyclerView, with one separator header at position 0, so
 * each story sits one position later than its index. Binding sets the title and publisher, and a
 * click opens the item and logs the click. When usageEnabled is true, attaching a story row
 * reports a display through the usage tracker, which drops repeats.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.usage.UsageHelper
import flipboard.util.ActivityUtil

class SimilarStoryRecyclerViewAdapter(
        private val context: Context,
        private val section: Section,
        private val items: List<FeedItem>,
        private val usageTracker: SectionViewUsageTracker?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var usageEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerViewType) {
            SimilarStoryHeaderViewHolder(parent)
        } else {
            SimilarStoryViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SimilarStoryViewHolder) {
            // Position 0 is the header, so position 1 maps to items[0].
            val item = items[position - 1]
            holder.storyTitle.text = item.title
            // The author section link's title is dropped when it contains the fixed substring. It
            // is also dropped when missing, and the publisher name from ItemDisplayUtil is used
            // instead.
            val title: String? = item.authorSectionLink?.title?.run {
                if (contains("cdn.example")) {
                    null
                } else {
                    this
                }
            }
            holder.storyPublisher.text = title ?: ItemDisplayUtil.getPublisherName(item)

            holder.similarStoryView.setOnClickListener {
                ActivityUtil.openItem(context, item, section, "layout")
                // The logged position counts the header, so the first story logs 1.
                UsageHelper.logItemClick(section, item, position)
            }
        }
    }

    override fun getItemCount(): Int {
        // An empty story list still shows the header row.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else itemViewType
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // adapterPosition can be -1 (NO_POSITION). The check on position > 0 skips that and the
        // header.
        val position = holder.adapterPosition
        if (usageEnabled && position > 0) {
            // The adapter position is passed as viewCount, so the first story reports 1.
            usageTracker?.trackDisplay(section, items[position - 1], position)
        }
    }

    class SimilarStoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_similar_story, parent, false)) {
        val storyTitle: TextView by bindView(R.id.story_list_item_title)
        val storyPublisher: TextView by bindView(R.id.story_list_item_publisher)
        val similarStoryView: View by bindView(R.id.story_list_item)
    }

    class SimilarStoryHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.section_view_separator, parent, false))
}
