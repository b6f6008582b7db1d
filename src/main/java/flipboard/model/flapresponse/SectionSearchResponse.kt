/*
 * Holds the result rows of one search category; the list starts empty rather than null.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonSerializable
import flipboard.model.SearchResultItem

/**
 * One category of search results.
 */
class SectionSearchResponse : JsonSerializable() {
    var searchResultItems: List<SearchResultItem> = emptyList()
}
