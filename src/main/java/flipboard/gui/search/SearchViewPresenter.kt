/*
 * Runs the search screen: it inflates the search layout, builds three child presenters and shows
 * one of their lists at a time in a ViewFlipper (suggestions, typeahead terms or search results).
 * Typed text is debounced and sent as an "autosuggest" lookup, and the returned terms are posted
 * on the search manager's event bus for the typeahead list. Pressing Enter, or tapping a
 * suggestion or typeahead term, goes to performSearch. That method saves the query in the
 * recent-searches preference, fetches results, posts them on the same bus and flips to the results
 * page. The ignoreQueryChange flag is shared between performSearch and the text pipeline, so that
 * text written by performSearch does not start another lookup.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import com.jakewharton.rxbinding.widget.RxTextView
import flipboard.app.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLToast
import flipboard.gui.FLSearchEditText
import flipboard.gui.search.FLSearchManagerNew.SearchEvent.SearchResultUpdatedEvent
import flipboard.gui.search.FLSearchManagerNew.SearchEvent.TypeaheadTermsUpdatedEvent
import flipboard.json.JsonSerializationWrapper
import flipboard.json.TypeDescriptor
import flipboard.model.SearchResultStream
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import rx.functions.Action0
import rx.functions.Action1
import java.util.concurrent.TimeUnit

class SearchViewPresenter(private val activity: FlipboardActivity) {
    val view: View
    private val searchEditText: FLSearchEditText
    private val clearButton: ImageButton
    private val progressBar: ProgressBar
    private val viewFlipper: ViewFlipper
    private val searchManager: FLSearchManagerNew

    private val suggestedSearchPresenter: SuggestedSearchResultPresenter
    private val typeaheadPresenter: TypeaheadSearchResultPresenter
    private val searchResultPresenter: SearchResultPresenter

    // Set when the query text is replaced after a search, so that text change skips the typeahead lookup
    private var ignoreQueryChange: Boolean = false

    init {
        this.view = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)

        this.searchEditText = view.findViewById(R.id.search_edit_text) as FLSearchEditText
        this.clearButton = view.findViewById(R.id.cancel_search_button) as ImageButton
        this.progressBar = view.findViewById(R.id.search_progress_bar) as ProgressBar
        this.viewFlipper = view.findViewById(R.id.view_search_switcher) as ViewFlipper
        this.searchManager = FLSearchManagerNew()

        // performSearch is passed as the callback, so a tap in the suggestion or typeahead lists
        // runs the same search as pressing Enter.
        suggestedSearchPresenter = SuggestedSearchResultPresenter(activity, this::performSearch)
        typeaheadPresenter = TypeaheadSearchResultPresenter(activity, searchManager, this::performSearch)
        // The results presenter gets no callback; it only receives results through searchManager's
        // event bus.
        searchResultPresenter = SearchResultPresenter(activity, searchManager)

        clearButton.setColorFilter(ColorFilterUtil.fromColorRes(activity, R.color.search_icon))
        // This button closes the whole search activity; it does not just empty the text box.
        clearButton.setOnClickListener { activity.finish() }

        searchEditText.requestFocus()
        AndroidUtil.showSoftKeyboard(activity, searchEditText, 0)
        // The order of these adds decides each child's position, and it must match the indices in
        // ViewFlipperContentPage (0, 1, 2), or setDisplayedPage shows the wrong list.
        viewFlipper.addView(suggestedSearchPresenter.resultsView)
        viewFlipper.addView(typeaheadPresenter.recyclerView)
        viewFlipper.addView(searchResultPresenter.recyclerView)
        setDisplayedPage(ViewFlipperContentPage.SUGGESTIONS)

        // Keystrokes that come less than 250 ms apart give a single lookup, using the last text.
        // switchMap drops a lookup that is still running when newer text arrives, so an old
        // response cannot overwrite newer terms. Everything after observeOnMain runs on the main
        // thread, where the flag and the flipper are changed.
        RxTextView.textChanges(searchEditText)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .switchMap<Any> { v ->
                    val q = v.toString().trim()
                    // The flag skips one text change and is then reset. For example, if the box
                    // holds "cat" and the typeahead term "Cat Videos" is tapped, performSearch
                    // rewrites the box, and the change that follows is ignored here.
                    if (ignoreQueryChange) {
                        ignoreQueryChange = false
                        return@switchMap Observable.just(null)
                    }
                    if (q.isNotEmpty()) {
                        // This starts as true and becomes false only when a response arrives, so
                        // doOnTerminate, which runs on both completion and error, can tell that
                        // nothing came back.
                        var didFailToFetchSearchTerms = true

                        return@switchMap FlapClient.sectionSearchByType(q, "autosuggest")
                                .observeOnMain()
                                .doOnNext(Action1<SectionSearchResponse> { response ->
                                    searchManager.eventBus.post(TypeaheadTermsUpdatedEvent(response.searchResultItems, q))
                                    setDisplayedPage(ViewFlipperContentPage.TYPEAHEAD)
                                    didFailToFetchSearchTerms = false
                                })
                                .doOnTerminate(Action0 {
                                    // Posting an empty list tagged with q makes the typeahead page
                                    // show no terms for this query.
                                    if (didFailToFetchSearchTerms) {
                                        searchManager.eventBus.post(TypeaheadTermsUpdatedEvent(listOf(), q))
                                        setDisplayedPage(ViewFlipperContentPage.TYPEAHEAD)
                                    }
                                })
                                // The failure ends here, shown as the empty list above, so that
                                // the next edit still looks up its terms.
                                .onErrorResumeNext(Observable.empty())
                    } else {
                        // Text that is empty, or only whitespace after trim, goes back to the
                        // recent and trending suggestions.
                        setDisplayedPage(ViewFlipperContentPage.SUGGESTIONS)
                        return@switchMap Observable.just(null)
                    }
                }
                .subscribe()

        // This acts only on the Enter key-down. Returning false lets the edit text still handle
        // the key itself. An empty trimmed query is still searched, but performSearch does not
        // save it as a recent search.
        searchEditText.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val query = searchEditText.text.toString().trim()
                performSearch(query)
            }
            false
        }
    }

    private fun performSearch(query: String) {
        AndroidUtil.hideSoftKeyboard(activity)
        // The query goes to the front of the recent searches, the JSON list that the suggestions read.
        val recent = FlipboardManager.instance.settingsPreferences.getString("recent_search_suggestions", "")
        // A missing or empty preference gives an empty list instead of being parsed.
        val recentSearches = if (recent.isEmpty()) listOf() else JsonSerializationWrapper.fromJson(recent, object : TypeDescriptor<List<String>>() {})
        // Example: stored ["dogs","cats"] and query "cats" gives ["cats","dogs"]. List minus
        // removes only the first equal entry, and the list is not trimmed to a maximum size.
        if (query.isNotEmpty()) FlipboardManager.instance.settingsPreferences.edit().putString("recent_search_suggestions", JsonSerializationWrapper.toJson(listOf(query) + (recentSearches - query))).apply()

        // The request is subscribed on the IO scheduler, and its results come back on the main
        // thread, where the views are updated.
        FlapClient.client.sectionSearch(query).subscribeOnIo().observeOnMain()
                .doOnNext(Action1<SearchResultStream> { stream ->
                    searchManager.eventBus.post(SearchResultUpdatedEvent(stream, query))
                    setDisplayedPage(ViewFlipperContentPage.SEARCH_RESULTS)

                    // The case-insensitive comparison keeps the user's own capitalisation: if the
                    // box holds "NEWS" and the query is "news", the box is left as it is. The flag
                    // is set before setText, because setText triggers the text-change pipeline
                    // above.
                    val lower = query.toLowerCase()
                    val searchEditTextLower = searchEditText.text.toString().trim().toLowerCase()
                    if (lower != searchEditTextLower) {
                        ignoreQueryChange = true
                        searchEditText.setText(query, TextView.BufferType.EDITABLE)
                    }
                })
                // A failed search says so and leaves the screen as it was.
                .subscribe({}, { FLToast.showError(activity, activity.getString(R.string.search_failed)) })
    }

    private fun setDisplayedPage(page: ViewFlipperContentPage) {
        // page.index is the child position set by the addView order in init.
        if (viewFlipper.displayedChild != page.index) {
            viewFlipper.displayedChild = page.index
        }
    }

    private enum class ViewFlipperContentPage(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        SEARCH_RESULTS(2)
    }
}
