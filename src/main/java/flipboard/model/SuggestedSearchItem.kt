package flipboard.model

/** A row of the suggestions shown before typing: a header or a query, of the recent or the trending kind. */
class SuggestedSearchItem(val itemText: String, val isHeaderTitle: Boolean, val type: String) {
    companion object {
        /**
         * Kinds for the type field: the user's recent queries and trending ones.
         */
        const val TYPE_RECENT = "recent"
        const val TYPE_TRENDING = "trending"
    }
}
