/*
 * Defines the search events and the RxBus that carries them. SearchResultPresenter subscribes to
 * eventBus and acts only on SearchResultUpdatedEvent, whose stream may be null.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.toolbox.rx.RxBus

class FLSearchManagerNew {
    sealed class SearchEvent {
        class SearchResultUpdatedEvent(
                @JvmField val searchResultStream: SearchResultStream?,
                private val query: String,
        ) : SearchEvent()

        class TypeaheadTermsUpdatedEvent(
                @JvmField val searchResultItems: List<SearchResultItem>,
                @JvmField val query: String,
        ) : SearchEvent()
    }

    var eventBus: RxBus<SearchEvent> = RxBus<SearchEvent>()

    companion object {
    }
}
