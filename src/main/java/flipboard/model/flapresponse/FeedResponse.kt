package flipboard.model.flapresponse

import flipboard.model.FeedItem

/**
 * One page of a section's items, and where the next page starts (null after the last page). The
 * code [RELOGIN_CODE] says instead that the user's account of the section's service must sign in again.
 */
class FeedResponse : FlipboardBaseResponse() {
    /**
     * Starts empty, so a page with no items needs no null check.
     */
    var items: List<FeedItem> = emptyList()
    var pageKey: String? = null
    /** The section as the server describes it (its title), when it does. */
    var section: flipboard.model.TocSection? = null

    companion object {
        const val RELOGIN_CODE = 401
    }
}
