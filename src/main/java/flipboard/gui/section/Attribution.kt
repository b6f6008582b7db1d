package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A view that says where an item of a section comes from.
 */
interface Attribution {
    fun setSectionItem(section: Section, item: FeedItem)

    /** Light text for a dark background when [inverted]. */
    fun setInverted(inverted: Boolean)
}
