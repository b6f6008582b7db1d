package flipboard.model.flapresponse

import flipboard.model.TocSection
import flipboard.service.Section

/** The board the server made: its table-of-contents entry. */
class CreateBoardResponse : FlipboardBaseResponse() {
    var result: TocSection? = null

    /** The new board as a section of the app. */
    fun toSection(): Section {
        // A reply without a board throws, carrying the server's error message if there is one.
        val board = result ?: throw IllegalStateException(errormessage ?: "No board made")
        return Section(board.remoteid, "board", board.title, board.service, null, false).also {
            // Board fields that the constructor does not take go onto its TOC entry.
            it.tocSection.boardId = board.boardId
            it.tocSection.rootTopic = board.rootTopic
            it.tocSection.subsections = board.subsections
            it.tocSection.version = board.version
        }
    }
}
