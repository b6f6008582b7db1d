package flipboard.model

import flipboard.json.JsonSerializable

/**
 * Comments, likes and shares of items, one [Item] per item id.
 */
class CommentaryResult : JsonSerializable() {
    var success = false
    var items: List<Item> = emptyList()

    class Item : JsonSerializable() {
        var id = ""
        var commentary: List<Commentary> = emptyList()
        var commentCount = 0
        var likeCount = 0
        var shareCount = 0
    }
}
