package flipboard.gui.toc

import flipboard.app.R

/**
 * Tiles of the user's magazines and sections.
 */
object TileView {
    /** The colours a tile shows until its image is there, taken in turn by position. */
    @JvmField
    val placeholderColors = intArrayOf(R.color.tile_placeholder_1, R.color.tile_placeholder_2, R.color.tile_placeholder_3, R.color.tile_placeholder_4)
}
