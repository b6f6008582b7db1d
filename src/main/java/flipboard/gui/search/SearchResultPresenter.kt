/*
 * Builds the search results list and keeps it in step with the search manager. The first init
 * block creates the RecyclerView and adapter. The second init block, which needs both, sets a
 * vertical layout manager and subscribes to the event bus through bindView on the list, observing
 * on the main thread. Each SearchResultUpdatedEvent with a category list goes to updateCategories,
 * and typeahead events are ignored.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.toolbox.observeOnMain
import flipboard.util.bindView

class SearchResultPresenter(activity: FlipboardActivity, searchManager: FLSearchManagerNew) {

    private val listView: RecyclerView
    private val adapter: SearchResultAdapter
    val recyclerView: RecyclerView

    init {
        listView = RecyclerView(activity)
        recyclerView = listView
        adapter = SearchResultAdapter(activity)
    }

    init {
        listView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        listView.adapter = adapter

        val bindView = searchManager.eventBus.events().bindView(listView)
        bindView.observeOnMain().doOnNext { event ->
            if (event is FLSearchManagerNew.SearchEvent.SearchResultUpdatedEvent) {
                val stream = event.searchResultStream

                // The event's stream and its inner category list may each be null, and either one
                // being null leaves the shown results unchanged.
                if (stream != null && stream.stream != null) {
                    val searchResultStream = stream.stream
                    updateCategories(this@SearchResultPresenter, searchResultStream!!)
                }
            }
        }.subscribe()
    }

    companion object {
        /**
         * Each category adds a header, its result items and, if moreResult is set, a more row
         * whose remoteid is moreResult. For example, category A with 3 results and a more link,
         * then B with 2 results and none, gives 8 rows: header A, 3 results, more A, header B, 2
         * results. The adapter is notified and scrolled to the top after each category.
         */
        private fun updateCategories(p: SearchResultPresenter, categories: List<SearchResultCategory>) {
            p.adapter.items = emptyList<SearchResultItem>()
            for (category in categories) {
                val header = SearchResultItem()
                header.title = category.categoryTitle
                header.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB
                header.category = category.category
                p.adapter.items = p.adapter.items + header
                p.adapter.items = p.adapter.items + category.searchResultItems

                if (category.moreResult != null) {
                    val item = SearchResultItem()
                    item.feedType = SearchResultItem.FEED_TYPE_MORE
                    item.remoteid = category.moreResult
                    item.title = category.categoryTitle
                    p.adapter.items = p.adapter.items + item
                }
                p.adapter.notifyDataSetChanged()
                p.listView.scrollToPosition(0)
            }
        }
    }
}
