package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A link from an item to a section.
 */
class FeedSectionLink(val remoteid: String) : JsonSerializable()
