/*
 * Shows typeahead suggestions for a search in a vertical list. At construction the presenter
 * subscribes to the search manager's event bus and reacts only to TypeaheadTermsUpdatedEvent,
 * which it receives through observeOnMain. Each such event rebuilds the adapter's items: the typed
 * query comes first, then the suggestions whose titles differ from it. Tapping a row passes that
 * row's title to onTermSelected.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.observeOnMain
import flipboard.util.bindView

class TypeaheadSearchResultPresenter
/**
 * onTermSelected may be null, and taps then do nothing because it is called with the safe-call
 * operator.
 */
constructor(activity: FlipboardActivity, searchManager: FLSearchManagerNew, private val onTermSelected: ((String) -> Unit)?) {
    val recyclerView: RecyclerView = RecyclerView(activity)
    private val adapter: TypeaheadSearchResultAdapter = TypeaheadSearchResultAdapter()

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // This subscription is made once, at construction, and stays tied to the recyclerView
        // through bindView.
        searchManager.eventBus.events().bindView(recyclerView).observeOnMain().doOnNext { event ->
            when (event) {
                is FLSearchManagerNew.SearchEvent.TypeaheadTermsUpdatedEvent -> {
                    onTypeaheadTermsUpdated(this, event.searchResultItems, event.query)
                }
                // Other events are for the other pages (Kotlin 1.7 wants each case named).
                else -> {}
            }
        }.subscribe()
    }

    inner class TypeaheadSearchResultAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Starts empty, so the list shows no rows until the first typeahead event replaces this
         * list as a whole.
         */
        var items = emptyList<SearchResultItem>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TypeaheadViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder builds a TypeaheadViewHolder for every
            // view type.
            val viewHolder = holder as TypeaheadViewHolder
            // The title is copied into a local so the listener sends the value bound at this
            // position. Each rebind replaces the listener, because holders are recycled across
            // rows.
            val title = items[position].title
            viewHolder.itemTextView.text = title
            viewHolder.itemTextView.setOnClickListener {
                onTermSelected?.invoke(title)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        private inner class TypeaheadViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_search_typeahead_item, parent, false)) {
            val itemTextView: TextView by bindView(R.id.typeahead_item_text)
            private val imageView: ImageView by bindView(R.id.typeahead_item_icon)

            init {
                // The icon tint is set once per holder when it is created, not on each bind.
                imageView.setColorFilter(ColorFilterUtil.fromColorRes(itemView.context, R.color.typeahead_item_icon_tint))
            }
        }
    }

    companion object {
        /**
         * For example, query "cats" with suggestion titles ["Cats", "cat videos"] gives the rows
         * "cats" (auto-suggest) and "cat videos". "Cats" is dropped because it matches the query
         * when case is ignored.
         */
        fun onTypeaheadTermsUpdated(presenter: TypeaheadSearchResultPresenter, list: List<SearchResultItem>, query: String) {
            presenter.adapter.items = emptyList()
            // The typed query itself comes first, followed by the suggestions that differ from it
            val item = SearchResultItem()
            item.title = query
            item.feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST
            item.remoteid = query
            presenter.adapter.items = presenter.adapter.items.plus(item)
            // A suggestion that matches the query in any case is filtered out, as the query row
            // already lists it.
            presenter.adapter.items = presenter.adapter.items.plus(list.filter {
                !query.equals(it.title, ignoreCase = true)
            })
            // Redraws the whole list, since the items were replaced rather than edited in place.
            presenter.adapter.notifyDataSetChanged()
        }
    }
}
