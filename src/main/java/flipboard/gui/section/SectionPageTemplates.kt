package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates of sections, each with the smallest page it fits.
 */
object SectionPageTemplates {
    /** Name, then the smallest page in dp: width (the shorter side), height, then the areas. */
    private val templates = listOf(
            Triple("Single", 0 to 0, listOf(Area(0f, 0f, 1f, 1f, true))),
            Triple("Two-Up", 320 to 480, listOf(Area(0f, 0f, 1f, 0.5f), Area(0f, 0.5f, 1f, 0.5f))),
            Triple("Three-Up", 600 to 900, listOf(Area(0f, 0f, 1f, 0.5f), Area(0f, 0.5f, 0.5f, 0.5f), Area(0.5f, 0.5f, 0.5f, 0.5f))))

    /** The templates that fit a page of [width] by [height] dp. */
    @JvmStatic
    fun templatesForSize(width: Int, height: Int): List<SectionPageTemplate> =
            templates.filter { width >= it.second.first && height >= it.second.second }.map { SectionPageTemplate(it.first, it.third) }
}
