package flipboard.model

import flipboard.json.JsonSerializable

/** The answer to a full search: the results by category, in the order they are shown. */
class SearchResultStream : JsonSerializable() {
    /**
     * Null until set; a reply with no categories may leave it null.
     */
    var stream: List<SearchResultCategory>? = null
}
