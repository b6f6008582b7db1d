/*
 * Holds a server response listing boards, each read from JSON as a table-of-contents section.
 */
package flipboard.model

import flipboard.json.JsonSerializable

class BoardsResponse : JsonSerializable() {
    /**
     * Stays empty when the JSON has no results key.
     */
    var results: List<TocSection> = emptyList()
}
