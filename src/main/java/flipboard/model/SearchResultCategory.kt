package flipboard.model

import flipboard.json.JsonSerializable

/** One category of a full search: its title, its results and, when it has more than these, the id of the rest. */
class SearchResultCategory : JsonSerializable() {
    var categoryTitle: String = ""
    var category: String? = null
    /**
     * Starts as an empty list, so a category without results needs no null check.
     */
    var searchResultItems: List<SearchResultItem> = emptyList()
    var moreResult: String? = null
}
