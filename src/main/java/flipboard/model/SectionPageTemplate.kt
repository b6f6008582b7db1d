package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A layout for one page of a section: one area per item.
 */
class SectionPageTemplate(val name: String, val areas: List<Area>) : JsonSerializable() {
    /**
     * One item per area, so the count is the number of areas.
     */
    fun getNumberOfItems() = areas.size

    /** The areas in portrait or landscape; a template's areas are the same in both. */
    fun getAreas(portrait: Boolean = true): List<Area> = areas

    /** Where an item goes, as fractions of the page; [fullBleed]: its item may fill the area edge to edge. */
    class Area(val x: Float, val y: Float, val width: Float, val height: Float, val fullBleed: Boolean = false) {
        /**
         * Orientation is ignored: each area keeps one size and position in both.
         */
        fun getWidth(portrait: Boolean) = width

        fun getHeight(portrait: Boolean) = height

        fun getY(portrait: Boolean) = y

        /**
         * Both full-bleed getters return the same flag.
         */
        fun getFullBleedPortrait() = fullBleed

        fun getFullBleedLandscape() = fullBleed
    }
}
