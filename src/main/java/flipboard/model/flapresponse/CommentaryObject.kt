package flipboard.model.flapresponse

import flipboard.model.CommentaryResult

/**
 * The server's reply to a comment: the item's commentary with the new comment in it.
 */
class CommentaryObject : FlipboardBaseResponse() {
    /**
     * Null until set, so a reply without it leaves it null.
     */
    var commentaryResultItem: CommentaryResult.Item? = null
}
