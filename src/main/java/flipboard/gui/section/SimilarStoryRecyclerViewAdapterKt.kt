/*
 * Fixed view type ids: 0 for the header row, 1 for story rows.
 */
package flipboard.gui.section

private val HEADER_VIEW_TYPE = 0

private var ITEM_VIEW_TYPE = 1

val headerViewType: Int
    get() = HEADER_VIEW_TYPE

val itemViewType: Int
    get() = ITEM_VIEW_TYPE
