package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Where a group stands among the groups of its franchise ([item], the group item whose children
 * the pages show): the group at [index] of [count]. The franchise's title and subtitle head its pages.
 */
class GroupFranchiseMeta(@JvmField val index: Int, @JvmField val count: Int, @JvmField val item: FeedItem) {
    val title: String?
        get() = item.title

    val subtitle: String?
        get() = item.subtitle
}
