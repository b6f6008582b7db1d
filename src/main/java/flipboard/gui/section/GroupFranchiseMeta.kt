package flipboard.gui.section

/**
 * Where a group stands among the groups of its franchise: the group at [index] of [count].
 */
class GroupFranchiseMeta(@JvmField val index: Int, @JvmField val count: Int)
