package flipboard.model

import flipboard.json.JsonSerializable

/**
 * A layout for one page of a section: one area per item.
 */
class SectionPageTemplate(val name: String, val areas: List<Area>) : JsonSerializable() {
    fun getNumberOfItems() = areas.size

    /** Where an item goes, as fractions of the page. */
    class Area(val x: Float, val y: Float, val width: Float, val height: Float)
}
