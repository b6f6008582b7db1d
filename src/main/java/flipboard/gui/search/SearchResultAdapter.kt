/*
 * Renders a flat list of search results in a RecyclerView, one row per SearchResultItem.
 * getItemViewType maps each item's feedType to one of five type codes, and onCreateViewHolder
 * inflates the matching row layout. onBindViewHolder then fills the row by checking the holder's
 * class. The list arrives whole through items, which SearchResultPresenter builds from categories
 * as a header, result rows and an optional more row. Row images load through Load, with a
 * placeholder shown meanwhile.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import flipboard.app.R

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.model.SearchResultItem
import flipboard.util.Load

class SearchResultAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole, never edited in place. Assigning it does not notify the RecyclerView,
     * so the caller must call notifyDataSetChanged afterwards.
     */
    var items = emptyList<SearchResultItem>()

    private class ViewHolderGeneral internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_general_row, parent, false)) {
        internal val imageView: ImageView by bindView(R.id.search_result_image)
        internal val titleTextView: TextView by bindView(R.id.search_result_title)
        internal val subtitleTextView: FLStaticTextView by bindView(R.id.search_result_subtitle)
    }

    private class ViewHolderTopicTag internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_topic_row, parent, false)) {
        internal val topicTagView: TopicTagView by bindView(R.id.search_result_topic_tag)
    }

    private class ViewHolderMagazine internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_magazine_row, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.search_result_magazine_image)
        val titleTextView: FLStaticTextView by bindView(R.id.search_result_title)
        val authorTextView: FLStaticTextView by bindView(R.id.search_result_magazine_author)
        val descTextView: TextView by bindView(R.id.search_result_magazine_description)
        val metricsTextView: FLStaticTextView by bindView(R.id.search_result_magazine_metrics)
    }

    private class ViewHolderHeader internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_header_row, parent, false)) {
        internal val titleTextView: TextView by bindView(R.id.title)

    }

    private class ViewHolderMore internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_result_more_row, parent, false)) {
        internal val moreTextView: FLStaticTextView by bindView(R.id.search_result_more_text)

    }

    /**
     * Any type code not listed, including TYPE_GENERAL, gets the general row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_TOPIC_TAG -> return ViewHolderTopicTag(parent)
            TYPE_MAGAZINE -> return ViewHolderMagazine(parent)
            TYPE_HEADER -> return ViewHolderHeader(parent)
            TYPE_MORE -> return ViewHolderMore(parent)
            else -> return ViewHolderGeneral(parent)
        }
    }

    /**
     * Branches on the holder class made in onCreateViewHolder, so each type code must stay paired
     * with its holder class there.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is ViewHolderHeader) {
            // Uppercased with the default locale.
            holder.titleTextView.text = item.title.toUpperCase()
        } else if (holder is ViewHolderMore) {
            // For a more row, the presenter stores the category title as item.title, so that title
            // fills the format.
            holder.moreTextView.text = String.format(activity.getString(R.string.search_more_format), item.title)
        } else if (holder is ViewHolderTopicTag) {
            holder.topicTagView.setTopicText(item.title)
        } else if (holder is ViewHolderMagazine) {
            val ctx = holder.itemView.context
            val builder = Load.with(ctx)
            builder.load(item.imageURL).placeholder(R.drawable.search_magazine_placeholder).into(holder.imageView)
            holder.titleTextView.text = item.title
            holder.descTextView.text = item.description
            // A null author leaves the line blank instead of formatting the word null into it.
            holder.authorTextView.text = if (item.magazineAuthor == null) "" else String.format(holder.itemView.context.getString(R.string.by_author_format), item.magazineAuthor)
            holder.metricsTextView.text = item.metricsDisplay

        } else if (holder is ViewHolderGeneral) {
            // Without a URL the placeholder is set directly, so a recycled row does not keep the
            // previous result's image.
            if (item.imageURL != null) {
                val ctx = holder.itemView.context
                val builder = Load.with(ctx)
                builder.load(item.imageURL).circleCrop().placeholder(R.drawable.search_avatar_placeholder).into(holder.imageView)
            } else {
                holder.imageView.setImageResource(R.drawable.search_avatar_placeholder)
            }
            holder.titleTextView.text = item.title
            holder.subtitleTextView.text = item.description
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Header and more rows are items the presenter adds itself. Topics and magazines get their own
     * layouts, and any other feedType shows as a general row.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val feedType = item.feedType
        if (feedType == SearchResultItem.FEED_TYPE_HEADER_SUB) {
            return TYPE_HEADER
        } else if (feedType == SearchResultItem.FEED_TYPE_MORE) {
            return TYPE_MORE
        } else if (feedType == SearchResultItem.FEED_TYPE_TOPIC) {
            return TYPE_TOPIC_TAG
        } else if (feedType == SearchResultItem.FEED_TYPE_MAGAZINE) {
            return TYPE_MAGAZINE
        }
        return TYPE_GENERAL
    }

    /**
     * Only distinctness matters, since RecyclerView uses these values as keys to pool holders.
     * They are not positions or priorities.
     */
    companion object {
        val TYPE_GENERAL = 2
        val TYPE_TOPIC_TAG = 0
        val TYPE_MAGAZINE = 1
        val TYPE_HEADER = 4
        val TYPE_MORE = 3
    }

}
