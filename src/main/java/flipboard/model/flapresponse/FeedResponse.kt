package flipboard.model.flapresponse

import flipboard.json.JsonSerializable
import flipboard.model.FeedItem

/**
 * One page of a section's items, and where the next page starts (null after the last page).
 */
class FeedResponse : JsonSerializable() {
    var items: List<FeedItem> = emptyList()
    var pageKey: String? = null
    /** The section as the server describes it (its title), when it does. */
    var section: flipboard.model.TocSection? = null
}
