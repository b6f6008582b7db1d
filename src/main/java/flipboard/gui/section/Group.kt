package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.SectionPageTemplate
import flipboard.service.FLAdManager
import flipboard.service.Section

/**
 * One page of a section: its items laid out by [template], or a loading, no-content or ad page.
 */
class Group(val section: Section?, val template: SectionPageTemplate, val items: List<FeedItem>, val type: Type) {
    constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, type: Type) : this(section, template, listOf(item), type)

    enum class Type { REGULAR, FAVORITE_COVER, NO_CONTENT, LOADING }

    /** The full-page ad this page shows. */
    var asset: FLAdManager.AdAsset? = null

    /** The group item whose children this page shows, and where the page stands among its pages. */
    var franchise: FeedItem? = null
    var franchiseMeta: GroupFranchiseMeta? = null

    /** Set once the page has been shown in this session. */
    var loaded = false

    /** Whether the page shows the section's header above its items. */
    var showsHeader = true

    /** The position in the section of the group's first item. */
    var startIndex = 0

    /** The server's page box this page shows, for a page of a pagebox item. */
    var sidebarGroup = SidebarGroup()

    fun containsType(type: String) = items.any { it.type == type }
}
