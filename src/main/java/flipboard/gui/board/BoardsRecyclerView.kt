package flipboard.gui.board

import flipboard.model.TopicInfo

/**
 * The topics a board can be made from, as the creator page offers them.
 */
object BoardsRecyclerView {
    /** The creator page's own entry: a magazine the user names. */
    class CustomBoardInfo : TopicInfo("custom_board")
}
