package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * The page templates of sections, each with the smallest page it fits.
 */
object SectionPageTemplates {
    /** Name, then the smallest page in dp: width (the shorter side), height. */
    private val templates = listOf(
            Triple("Single", 0, 0),
            Triple("Two-Up", 320, 480),
            Triple("Three-Up", 600, 900))

    /** The templates that fit a page of [width] by [height] dp. */
    @JvmStatic
    fun templatesForSize(width: Int, height: Int): List<SectionPageTemplate> =
            templates.filter { width >= it.second && height >= it.third }.map { SectionPageTemplate(it.first) }
}
