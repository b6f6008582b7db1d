/*
 * Builds a vertical list of search suggestions: recent searches read from the JSON-encoded
 * preference first, then the manager's trending searches. Each section that has entries is a
 * header row followed by its item rows. The adapter keeps one flat list of SuggestedSearchItem,
 * and each item's isHeaderTitle flag chooses its row type. Tapping an item row passes its text to
 * onQuerySelected. The clear control on the recent-searches header empties the preference and
 * removes the rows of type TYPE_RECENT. The sections are read only once, when the presenter is
 * built.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.bindView
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.json.JsonSerializationWrapper
import flipboard.json.TypeDescriptor
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager

/**
 * onQuerySelected may be null; item taps then do nothing.
 */
class SuggestedSearchResultPresenter(private val activity: FlipboardActivity,
                                     private val onQuerySelected: ((String) -> Unit)?) {
    val resultsView: RecyclerView
    val adapter: SuggestedSearchResultAdapter

    init {
        val rv = RecyclerView(activity)
        this.resultsView = rv

        this.adapter = SuggestedSearchResultAdapter()

        rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rv.adapter = adapter

        val recentSearchesString = FlipboardManager.instance.settingsPreferences.getString("recent_search_suggestions", "")

        // An empty preference means no recent searches, so parsing is skipped. Blank entries are
        // filtered out before the section is built.
        if (recentSearchesString.isNotEmpty()) {
            val recentSearches = JsonSerializationWrapper.fromJson(recentSearchesString, object : TypeDescriptor<List<String>>() {})
            val trimmedRecentSearches = recentSearches.filter { it.isNotEmpty() }
            // The recent section is appended before the trending one, so it is listed first.
            // Clearing it later finds its rows by type, not by position.
            addSection(trimmedRecentSearches,
                    activity.resources.getString(R.string.recent_searches),
                    SuggestedSearchItem.TYPE_RECENT)
        }

        val knownSearchableSections = FlipboardManager.instance.trendingSearches
        val trimmedTrendingSearches = knownSearchableSections.filter { it.isNotEmpty() }

        addSection(trimmedTrendingSearches,
                activity.resources.getString(R.string.trending_searches),
                SuggestedSearchItem.TYPE_TRENDING)
    }

    /**
     * Appends a header row and then one row per entry, all tagged with type. For example,
     * ["a","b"] appends 3 rows. An empty list appends nothing, but the adapter is still notified.
     */
    private fun addSection(items: List<String>, header: String, type: String) {
        if (items.isNotEmpty()) {
            adapter.items = adapter.items + SuggestedSearchItem(header, true, type)

            // items is a read-only List, so += builds a new list and assigns it through the
            // setter.
            adapter.items += items.map {
                SuggestedSearchItem(it, false, type)
            }
        }

        adapter.notifyDataSetChanged()
    }

    inner class SuggestedSearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * getItemViewType returns these codes, and onCreateViewHolder reads them back. Any code
         * other than itemType gets a header holder.
         */
        val headerType = 0
        val itemType = 1

        var items: List<SuggestedSearchItem> = listOf()
            set(value) {
                field = value
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == itemType) {
                ViewHolderItem(parent)
            } else {
                ViewHolderHeader(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // For header rows, itemText holds the section title.
            val query = items[position].itemText

            if (holder is ViewHolderItem) {
                holder.itemTextView.text = query
                holder.itemTextView.setOnClickListener { onQuerySelected?.invoke(query) }
            } else if (holder is ViewHolderHeader) {
                holder.headerTitle.text = query

                // The recent-searches header is recognised by its title text, compared with the
                // same string resource used when the section was added; other headers hide the
                // clear control.
                holder.clearTextView.visibility = if (query == activity.resources.getString(R.string.recent_searches) ) View.VISIBLE else View.GONE
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return if (items[position].isHeaderTitle) {
                headerType
            } else {
                itemType
            }
        }

        /**
         * Holders are recycled, so the listener set once in init works for whichever header is
         * bound to the holder. It can only be tapped where the control is visible, which is the
         * recent-searches header.
         */
        private inner class ViewHolderHeader(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_header, parent, false)) {
            val headerTitle: TextView by bindView(R.id.search_suggested_item_header_title)
            val clearTextView: TextView by bindView(R.id.search_suggested_item_header_clear)

            init {
                clearTextView.setOnClickListener {
                    // An empty string is what the init check and performSearch treat as "no recent
                    // searches".
                    FlipboardManager.instance.settingsPreferences.edit().putString("recent_search_suggestions", "").apply()
                    // Filtering by type removes both the recent header and its items, and leaves
                    // the trending section in place.
                    adapter.items = adapter.items.filter { it.type != SuggestedSearchItem.TYPE_RECENT }
                    adapter.notifyDataSetChanged()
                }
            }
        }

        private inner class ViewHolderItem(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_suggested_item, parent, false)) {
            /**
             * bindView finds the view in the holder's itemView when the property is first read.
             */
            val itemTextView: TextView by bindView(R.id.suggested_search_item_text)
        }
    }
}
