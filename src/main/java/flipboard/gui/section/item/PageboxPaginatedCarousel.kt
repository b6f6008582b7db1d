package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The view of a pagebox carousel: for now the plain item view, which shows the item's title.
 */
class PageboxPaginatedCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : GenericSectionItemView(context, attrs) {
    /** Binds the carousel to [section]; with no item of its own it shows the section's title. */
    fun setItem(section: Section, item: FeedItem?) {
        // With no item, the earlier bound item stays as getItem() and the tag; only the title
        // changes.
        if (item != null) bindItem(section, item) else setTitle(section.title)
    }
}
