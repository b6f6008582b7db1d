package flipboard.gui.section

import flipboard.app.FlipboardApplication
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FLAdManager
import flipboard.service.Section

/**
 * Puts a section's items into pages, each with the fullest template that fits the page.
 */
object Grouper {
    fun getDefaultTemplate(): SectionPageTemplate = SectionPageTemplates.templatesForSize(0, 0).first()

    fun createLoadingGroup() = Group(null, getDefaultTemplate(), emptyList(), Group.Type.LOADING)

    fun createNoContentGroup() = Group(null, getDefaultTemplate(), emptyList(), Group.Type.NO_CONTENT)

    fun createAdGroup(section: Section, adAsset: FLAdManager.AdAsset) =
            Group(section, getDefaultTemplate(), listOfNotNull(adAsset.ad.item), Group.Type.REGULAR).apply { asset = adAsset }

    /**
     * The next page for [items] on a page of [width] by [height] pixels: the template with the most
     * areas that [items] can fill, other than [excludedTemplates], or one item alone when
     * [singleItemPage] or when the first item is a section cover. Returns the page (null when no
     * template fits) and the items it took.
     */
    fun getGroup(section: Section, items: List<FeedItem>, groups: List<Group>, excludedTemplates: ArrayList<SectionPageTemplate>,
                 width: Int, height: Int, singleItemPage: Boolean): Pair<Group?, List<FeedItem>> {
        if (items.isEmpty()) return Pair(null, emptyList())
        val density = FlipboardApplication.instance.resources.displayMetrics.density
        val fitting = SectionPageTemplates.templatesForSize((width / density).toInt(), (height / density).toInt())
                .filter { t -> excludedTemplates.none { it.name == t.name } }
        val count = if (singleItemPage || items.first().isSectionCover) 1 else items.size
        val template = fitting.filter { it.getNumberOfItems() <= count }.maxByOrNull { it.getNumberOfItems() }
                ?: return Pair(null, emptyList())
        val taken = items.take(template.getNumberOfItems())
        return Pair(Group(section, template, taken, Group.Type.REGULAR), taken)
    }

    /** The pages of a group item's children, each knowing the group item and its place among them. */
    fun createGroups(section: Section, franchise: FeedItem, groups: List<Group>, width: Int, height: Int): List<Group> {
        val result = mutableListOf<Group>()
        var left = franchise.items ?: emptyList()
        while (left.isNotEmpty()) {
            val (group, consumed) = getGroup(section, left, groups + result, arrayListOf(), width, height, false)
            if (group == null) break
            result.add(group)
            left = left - consumed
        }
        result.forEachIndexed { i, group ->
            group.franchise = franchise
            group.franchiseMeta = GroupFranchiseMeta(i, result.size, franchise)
        }
        return result
    }
}
