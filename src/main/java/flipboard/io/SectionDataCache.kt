package flipboard.io

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * The items the app holds for a section: those its last fetches brought, kept with the user's section.
 */
object SectionDataCache {
    /** The held items of the user's section [sectionId], none when the user has no such section. */
    @JvmStatic
    fun getItems(sectionId: String): Iterable<FeedItem> = FlipboardManager.instance.user.findSection(sectionId)?.items ?: emptyList()
}
